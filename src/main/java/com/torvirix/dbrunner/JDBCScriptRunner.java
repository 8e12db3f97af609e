/*
 * Keeps one JDBC connection for a session: runScript reads the whole Reader, splits it with
 * ScriptSplitter and, holding runLock, runs each batch on its own statement, with the ADatabase
 * hooks startScript, endScript and rollback around the loop. The running flag lets other threads
 * ask about the session during a run: openTransactions, getCurrentDatabase and getSessionId then
 * answer from cached fields instead of using the busy connection. changeDatabase takes the same
 * lock, so it waits for a running script and may swap in a new connection.
 */
package com.torvirix.dbrunner;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Runs scripts on one JDBC session, which stays open between runs. Each batch gets its own
 * statement, which the reporters receive open and unread before and after execute.
 */
public class JDBCScriptRunner implements IScriptRunner {

	/**
	 * Seconds isAlive lets isValid wait for an idle session.
	 */
	private static final int ALIVE_TIMEOUT_SECONDS = 5;

	private final ADatabase database;
	/**
	 * Serializes runScript and changeDatabase on the session.
	 */
	private final Object runLock = new Object();
	private volatile Connection connection;
	private volatile boolean running;
	private volatile int lastOpenTransactions;
	private volatile String lastDatabase;
	private volatile String sessionId;

	public JDBCScriptRunner(ADatabase database, Connection connection) {
		this.database = database;
		this.connection = connection;
	}

	@Override
	public void runScript(Reader script, List<IProgressReporter> reporters, SQLOptions options) throws Exception {
		final StringBuilder text = new StringBuilder();
		final char[] buffer = new char[8192];
		// Reads to end of input; the Reader is not closed here.
		for (int read; (read = script.read(buffer)) != -1;) {
			text.append(buffer, 0, read);
		}
		final List<ScriptSplitter.Batch> batches = ScriptSplitter.split(text.toString(), database.splitsOnSemicolon());
		synchronized (runLock) {
			final Connection c = getConnection();
			running = true;
			try {
				database.startScript(c, options);
				try {
					int batchId = 0;
					for (final ScriptSplitter.Batch batch : batches) {
						// repeat comes from "GO n"; batchId grows once per batch, so with "GO 3"
						// all three runs pass the same id to the preparer.
						for (int i = 0; i < batch.repeat; i++) {
							// Returning still runs the finally blocks, so endScript and the
							// optional rollback happen on cancel and on stop-at-error too.
							if (options.isCancelled()) {
								return;
							}
							if (!runBatch(c, batch, batchId, reporters, options) && options.isStopBatchesAtFirstError()) {
								return;
							}
						}
						batchId++;
					}
				} finally {
					// A hard cancel may have closed the connection, and then the hooks are
					// skipped.
					if (!c.isClosed()) {
						database.endScript(c, options);
						if (options.isRollbackAllUncommitedTransactions()) {
							database.rollback(c);
						}
					}
				}
			} finally {
				running = false;
			}
		}
	}

	/**
	 * Returns false when the batch failed.
	 */
	private boolean runBatch(Connection c, ScriptSplitter.Batch batch, int batchId, List<IProgressReporter> reporters, SQLOptions options) {
		options.setCurrentBatchLines(batch.firstLine, batch.lastLine);
		// When the database parses in the session, parse-only batches go through a normal execute.
		final boolean describeOnly = options.isParseOnly() && !database.parsesOnlyInSession();
		// A preparer needs a PreparedStatement, and so does describing.
		final boolean prepared = options.getStatementPreparer() != null || describeOnly;
		Statement statement = null;
		try {
			statement = prepared ? c.prepareStatement(batch.text) : c.createStatement();
			if (options.getTimeout() > 0) {
				statement.setQueryTimeout(options.getTimeout());
			}
			if (options.getStatementPreparer() != null) {
				options.getStatementPreparer().prepare(batchId, statement);
			}
			// Published so SQLOptions.cancel on another thread can cancel it; the finally block
			// clears it.
			options.setRunningStatement(statement);
			for (final IProgressReporter reporter : reporters) {
				reporter.reportScriptStarted(batch.text, statement);
			}
			// A cancel seen here counts as success and sends no reportScriptFinished; the outer
			// loop then stops at its own cancel check.
			if (options.isCancelled()) {
				return true;
			}
			final boolean result;
			if (describeOnly) {
				// Validation without a server-side parse mode: the driver describes the prepared
				// batch, which makes the server parse it, and nothing is executed.
				((PreparedStatement) statement).getParameterMetaData();
				result = false;
			} else {
				result = prepared ? ((PreparedStatement) statement).execute() : statement.execute(batch.text);
			}
			for (final IProgressReporter reporter : reporters) {
				reporter.reportScriptFinished(batch.text, statement, result);
			}
			return true;
		} catch (SQLException e) {
			for (final IProgressReporter reporter : reporters) {
				// The flag is false when creating or preparing the statement failed; only
				// SQLException is reported, other exceptions leave runScript.
				reporter.reportScriptFailure(batch.text, statement, e, statement != null);
			}
			return false;
		} finally {
			options.setRunningStatement(null);
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// the connection may have been closed by a hard cancel
				}
			}
		}
	}

	@Override
	public void closeConnection() {
		// The field is not cleared, so getConnection still returns the closed connection and
		// isAlive reports false through isClosed.
		final Connection c = connection;
		if (c != null) {
			try {
				c.close();
			} catch (SQLException | RuntimeException e) {
				// closing a broken connection
			}
		}
	}

	@Override
	public boolean isAlive() throws SQLException {
		final Connection c = connection;
		if (c == null || c.isClosed()) {
			return false;
		}
		// A session busy with a script is alive; asking it would wait for the script.
		return running || c.isValid(ALIVE_TIMEOUT_SECONDS);
	}

	@Override
	public Database getDatabase() {
		return database;
	}

	@Override
	public String getCurrentDatabase() throws SQLException {
		// During a run this returns the last value read, which is null if none was read before.
		if (!running) {
			lastDatabase = database.currentDatabase(getConnection());
		}
		return lastDatabase;
	}

	@Override
	public void changeDatabase(String databaseName) throws SQLException {
		synchronized (runLock) {
			final Connection c = getConnection();
			// The open-transaction count is handed to the vendor hook; a new connection replaces
			// the old one, and the session id is reset so it is queried again.
			final Connection changed = database.changeDatabase(c, databaseName, openTransactions());
			if (changed != c) {
				connection = changed;
				sessionId = null;
				closeQuietly(c);
			}
			lastDatabase = database.currentDatabase(changed);
		}
	}

	@Override
	public int openTransactions() {
		// Queried only when idle; a failed query counts as 0.
		if (running) {
			return lastOpenTransactions;
		}
		try {
			final Connection c = connection;
			lastOpenTransactions = c == null || c.isClosed() ? 0 : database.openTransactions(c);
		} catch (SQLException e) {
			lastOpenTransactions = 0;
		}
		return lastOpenTransactions;
	}

	@Override
	public String getSessionId() throws SQLException {
		// Read once and cached until changeDatabase swaps connections; during a run an uncached id
		// comes back null.
		if (sessionId == null && !running) {
			sessionId = database.sessionId(getConnection());
		}
		return sessionId;
	}

	@Override
	public Connection getConnection() throws SQLException {
		final Connection c = connection;
		if (c == null) {
			// Callers get an SQLException instead of a null connection.
			throw new SQLException("The session is closed");
		}
		return c;
	}

	private static void closeQuietly(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			// the old session is dropped anyway
		}
	}
}
