package com.torvirix.dbrunner;

import java.sql.SQLException;

/**
 * An SQL error that knows its severity, line and procedure, for runners whose driver exception
 * does not carry them.
 */
public class SQLRunnerException extends SQLException {

	private static final long serialVersionUID = 1L;

	private final int errorSeverity;
	private final long lineNumber;
	private final String procedureName;

	public SQLRunnerException(String message, String sqlState, int errorCode, int errorSeverity, long lineNumber, String procedureName,
			Throwable cause) {
		super(message, sqlState, errorCode, cause);
		this.errorSeverity = errorSeverity;
		this.lineNumber = lineNumber;
		this.procedureName = procedureName;
	}

	public int getErrorSeverity() {
		return errorSeverity;
	}

	public long getLineNumber() {
		return lineNumber;
	}

	public String getProcedureName() {
		return procedureName;
	}
}
