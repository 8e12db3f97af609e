/*
 * Lets callers ask for the whole menu bar to be rebuilt.
 */
package com.torvirix.filerunner.view.menu;

public interface IMenuRebuilder {
	
	void rebuild();
}
