package com.torvirix.dbrunner;

import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * One open session. It stays open between runs, so temp tables and transactions survive.
 */
public interface IScriptRunner {

	/**
	 * Runs the script batch by batch (batches end at GO lines). SQL errors go to the reporters,
	 * they are not thrown.
	 */
	void runScript(Reader script, List<IProgressReporter> reporters, SQLOptions options) throws Exception;

	void closeConnection();

	boolean isAlive() throws SQLException;

	/**
	 * The Database that created this runner.
	 */
	Database getDatabase();

	String getCurrentDatabase() throws SQLException;

	void changeDatabase(String database) throws SQLException;

	/**
	 * Open transactions of the session, 0 when none or unknown.
	 */
	int openTransactions();

	String getSessionId() throws SQLException;

	Connection getConnection() throws SQLException;
}
