/*
 * Element hooks with identity defaults: both decorate methods return their argument unchanged, and
 * clear does nothing.
 */
package com.torvirix.filerunner.core;

public interface ResurrectionDecorator<E> {

    default E decorateFromRestore(E el) {
        return el;
    }

    default E decorateToRestore(E el) {
        return el;
    }

    default void clear(E el) {
    }
}
