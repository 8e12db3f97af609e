package com.torvirix.filerunner.view.tabs;

import java.io.File;

/**
 * Picks files to save {@link TabContent}s to
 */
public interface ITabSaver {

	/**
	 * Picks the file to save TabContent to (possibly asking for filename first)
	 * 
	 * @param tc
	 *            the tab to save content of
	 * @return the file to save to, otherwise null
	 */
	File save(TabContent tc);

	/**
	 * Asks for the file to save TabContent to.
	 * 
	 * @param tc
	 *            the tab to save content of
	 * @return the file to save to, otherwise null
	 */
	File saveAs(TabContent tc);

}
