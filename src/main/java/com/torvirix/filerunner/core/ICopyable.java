/*
 * Declares a way for an object to produce a copy of itself.
 */
package com.torvirix.filerunner.core;

public interface ICopyable<E> {
   E createCopy();
}
