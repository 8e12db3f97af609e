/*
 * Saves and restores a table's settings under a key chosen by the caller; a restore reads what a
 * save with the same key stored.
 */
package com.torvirix.filerunner.view.core;

import javax.swing.JTable;

public interface ITableSerializer {
	public void saveSettings(final JTable table, final String key);
	public void restoreSettings(final JTable table, final String key);
}
