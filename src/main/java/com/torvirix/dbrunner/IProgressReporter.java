package com.torvirix.dbrunner;

import java.sql.Statement;

/**
 * Hears of a script run. The runner calls the three script methods for every batch, with the
 * statement still open and unread; the others are sent by whoever starts the run.
 */
public interface IProgressReporter {

	void reportStarted(SQLOptions options);

	void reportFinished();

	void reportCancelled();

	/**
	 * Before the batch executes; the statement may be kept to cancel it.
	 */
	void reportScriptStarted(String command, Statement statement);

	/**
	 * After execute; result is its return value, true when the first result is a ResultSet.
	 */
	void reportScriptFinished(String command, Statement statement, boolean result);

	/**
	 * The batch failed with the driver's own exception; statement may be null. The flag is true
	 * when the exception came from executing the statement.
	 */
	void reportScriptFailure(String command, Statement statement, Exception e, boolean exceptionDuringScriptExecution);
}
