/*
 * Base for SQL Server Agent job commands. It loads query text from class-path resources. By
 * default it answers any execute with a CommandResult naming the subclass as unsupported, and it
 * decides which exceptions get logged.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.commands;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.sql.sqlserver.SQLServerDatabaseContext;
import com.torvirix.filerunner.sql.sqlserver.jobs.CommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.view.jobs.IJobObject;

import java.sql.SQLTimeoutException;
import java.util.Arrays;
import java.util.List;

public abstract class AJobCommand {

	/**
	 * The name is resolved relative to this class's package; on any failure the stack trace is
	 * printed and an empty query is returned.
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
	 * Wraps the single job in a list so subclasses only need to override the list overload.
	 */
	public ICommandResult<IJobObject> execute(Database serverDatabase, IJobObject job) {
		return execute(serverDatabase, Arrays.asList(job));
	}

	public ICommandResult<IJobObject> execute(Database serverDatabase, List<IJobObject> jobs) {
		return new CommandResult(jobs, "Unsupported command: " + getClass().getSimpleName());
	}

	/**
	 * Transient errors are never logged; other errors outside script execution always are; during
	 * execution only timeouts are suppressed.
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
