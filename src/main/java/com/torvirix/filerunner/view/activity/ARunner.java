/*
 * Runs an activity-listing query loaded from a classpath resource against one database and turns
 * each result set into a list of activities, using a reusable script runner and a second runner
 * kept for kill queries. getActivities starts a run through runSQL, whose progress callback walks
 * the statement's results with processStatement and hands each result set to the subclass's
 * getActivities. The isRunning flag is set by runSQL and cleared by either callback or by a
 * failure, so a poll that arrives while one is still running is dropped. close marks the runner
 * closed, cancels the current options and closes both connections.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.ProgressReportedAdaptor;
import com.torvirix.filerunner.sql.ResultsetConsumer;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ARunner implements IRunner {

	/**
	 * Replaced with fresh options on every poll, so close always cancels the options of the latest
	 * run.
	 */
	private SQLOptions options = createOptions();
	protected Database db;

	public ARunner(Database db) {
		this.db = db;
	}
	@Override
	public Database getDatabase() {
		return db;
	}
	IScriptRunner runner, stopRunner;
	private boolean isRunning;
	protected boolean closed = false;

	// must be initialized before the query, which logs on load failure
	protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

	/**
	 * Set during field initialisation, so getFileNameWithQueryForActivity runs before any subclass
	 * constructor body and its own field initialisers; implementations must not rely on subclass
	 * fields.
	 */
	protected final String query = readQueryString(getFileNameWithQueryForActivity());

	/**
	 * The resource is resolved relative to ActivityHandler; any failure is logged and yields an
	 * empty query instead of propagating.
	 */
	private String readQueryString(String fileName) {
		try {
			return FileUtils.streamContents(ActivityHandler.class.getResourceAsStream(fileName), "UTF8");
		} catch (Exception e) {
			LOGGER.error("Error while loading:" + fileName, e);
		}
		return "";
	}

	@Override
	public void getActivities(Consumer<List<Activity>> consumer) {
		// Skips this poll entirely while a previous run has not yet reported back.
		if (isRunning)
			return;
		try {
			// The lambda receives each result set with its running index and forwards the
			// subclass's parsed list to the consumer.
			runSQL(query, (r, rr) -> {
				consumer.accept(getActivities(r, rr));
			}, options = createOptions());
		} catch (Exception ex) {
			isRunning = false;
			if (logException(ex, query, true))
				LOGGER.error("Error while running", ex);
		}
	}

	protected abstract List<Activity> getActivities(ResultSet r, int rr) throws SQLException;

	protected abstract String getFileNameWithQueryForActivity();

	@Override
	public void close() {
		closed = true;
		options.cancel();
		if (runner != null)
			runner.closeConnection();
		if (stopRunner != null)
			stopRunner.closeConnection();
	}

	/**
	 * Hook that decides whether an error gets logged; the flag is true for failures inside script
	 * execution and false for failures while processing results. The default logs everything.
	 */
	protected boolean logException(Exception e, String command, boolean exceptionDuringScriptExecution) {
		return true;
	}

	public synchronized void runSQL(String sql, ResultsetConsumer resultConsumer, SQLOptions so)
			throws SQLException, Exception {
		isRunning = true;
		// Reuses the connection across polls and opens a new one only when none exists or the
		// previous one is no longer alive.
		if (runner == null || !runner.isAlive())
			runner = createRunner();
		runner.runScript(new StringReader(sql), Arrays.asList(new ProgressReportedAdaptor() {
			// Carried across statements of one script, so result-set indices keep counting instead
			// of restarting at 1 per statement.
			int prevResults = 0;

			@Override
			public void reportScriptFailure(String command, Statement s, Exception e, boolean result) {
				// After close, failures from cancelled work are not logged.
				if (!closed && logException(e, command, true))
					LOGGER.error("Running script {} failed with {}", command, e);

				isRunning = false;
			}

			@Override
			public void reportScriptFinished(String command, Statement s, boolean result) {
				try {
					prevResults = prevResults + processStatement(s, resultConsumer, prevResults);
				} catch (Exception ex) {
					if (closed) {
						return;
					}
					if (logException(ex, command, false))
						LOGGER.error("Processing statement from command {} failed with exception {}", command, ex);
				} finally {
					isRunning = false;
				}
			}
		}), so);
	}

	protected IScriptRunner createRunner() throws SQLException {
		return db.createRunner("", null);
	}

	/**
	 * Walks every result of the statement: each result set is counted and passed on with index
	 * resultSets + prevResults, update counts are skipped, and an update count of -1 with no
	 * result set ends the loop. For example, results "set, update, set" with prevResults 2 are
	 * consumed as 3 and 4, and 2 is returned.
	 */
	protected int processStatement(Statement s, ResultsetConsumer resultConsumer, int prevResults)
			throws SQLException {
		int resultSets = 0;
		while (true) {
			try (ResultSet r = s.getResultSet()) {
				if (r != null) {
					resultSets++;
					resultConsumer.consume(r, resultSets + prevResults);
					s.getMoreResults();
					continue;
				}
				int updateCount = s.getUpdateCount();
				if (updateCount == -1)
					break;
				s.getMoreResults();
			}
		}
		return resultSets;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	/**
	 * Kill queries go through their own connection, separate from the polling runner; failures are
	 * shown to the user with the activity id.
	 */
	@Override
	public synchronized void stopActivity(Activity activity) {
		try {
			if (stopRunner == null || !stopRunner.isAlive())
				stopRunner = createRunner();
			stopRunner.runScript(new StringReader(getKillQueryForActivity(activity)),
					Arrays.asList(new ProgressReportedAdaptor()), new SQLOptions());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					"Error occured while stopping task: " + activity.getId() + ": " + e.getMessage());
		}
	}

	protected abstract String getKillQueryForActivity(Activity activity);


	private SQLOptions createOptions() {
		return new SQLOptions.Builder().parseOnly(false).rollbackAllUncommitedTransactions(true).timeout(240).build();
	}
}
