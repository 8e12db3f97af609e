package com.torvirix.filerunner.sql.sqlserver.jobs.commands;

import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.sql.sqlserver.SQLServerDatabaseContext;

import java.sql.SQLTimeoutException;

public abstract class AJobCommand {

	/**
	 * Reads a resource relative to this class's package as UTF-8. On failure it prints the trace
	 * and returns "".
	 */
	public static String readQueryString(String string) {
		try {
			return FileUtils.streamContents(AJobCommand.class.getResourceAsStream(string), "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Transient errors are never logged. Timeouts go unlogged only when they occur during script
	 * execution.
	 */
	protected boolean logException(Exception e, String command, boolean exceptionDuringScriptExecution) {
		if (SQLServerDatabaseContext.isTransientError(e))
			return false;
		if (!exceptionDuringScriptExecution)
			return true;
		if (e instanceof SQLTimeoutException)
			return false;
		return true;
	}
}
