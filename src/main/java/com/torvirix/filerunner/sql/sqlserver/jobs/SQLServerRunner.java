/*
 * Runs SQL Server queries like SQLRunner, but logs an exception only when SQLServerDatabaseContext
 * does not classify it as transient.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.SQLServerDatabaseContext;
import com.torvirix.filerunner.view.activity.SQLRunner;

public class SQLServerRunner extends SQLRunner {

	public SQLServerRunner(ServerDatabase db, String query) {
		super(db, query);
	}

	@Override
	protected boolean logException(Exception e, String command, boolean exceptionDuringScriptExecution) {
		return !SQLServerDatabaseContext.isTransientError(e);
	}
}
