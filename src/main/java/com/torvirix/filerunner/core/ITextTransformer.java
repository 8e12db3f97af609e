/*
 * Declares a single operation that maps one string to another.
 */
package com.torvirix.filerunner.core;

public interface ITextTransformer {
   String transform(String s);
}
