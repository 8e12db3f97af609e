/*
 * A search factory that clears its cached find panel before each find dialog, so SwingX builds the
 * panel again for the current target and searchable.
 */
package com.torvirix.filerunner.view.core;

import javax.swing.JComponent;

import org.jdesktop.swingx.search.SearchFactory;
import org.jdesktop.swingx.search.Searchable;

public class FixedSearchFactory extends SearchFactory {

	@Override
	public void showFindDialog(final JComponent target, final Searchable searchable) {
		findPanel = null;
		super.showFindDialog(target, searchable);
	}
}
