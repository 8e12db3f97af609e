/*
 * A single query for whether the implementer currently reports holding focus.
 */
package com.torvirix.filerunner.view.core;

public interface IWindowState {
	public boolean isHasFocus();
}
