/*
 * Checked exception with a message and an optional cause, which callers must catch or declare.
 */
package com.torvirix.dbrunner.table;

public class TableException extends Exception {

	private static final long serialVersionUID = 1L;

	public TableException(String message) {
		super(message);
	}

	public TableException(String message, Throwable cause) {
		super(message, cause);
	}
}
