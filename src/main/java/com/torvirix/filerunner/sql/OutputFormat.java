/*
 * Lists the destinations a run's output can be sent to.
 */
package com.torvirix.filerunner.sql;

public enum OutputFormat {
	FILE, TEXT, TABLE, SCRIPT, NEW_WINDOW, CLIPBOARD

}
