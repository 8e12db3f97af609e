package com.torvirix.filerunner.view.core;

/**
 * Maps an item to its display text.
 */
public interface LabelProvider<E> {
	String getLabel(E item);
}
