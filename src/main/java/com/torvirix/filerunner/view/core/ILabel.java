/*
 * Gives an item a display label, which is its toString text unless overridden.
 */
package com.torvirix.filerunner.view.core;

public interface ILabel {
	public default String getLabel() {
		return this.toString();
	}
}
