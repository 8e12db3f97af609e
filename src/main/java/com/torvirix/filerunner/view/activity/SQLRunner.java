/*
 * Runs one fixed SQL string against a ServerDatabase and passes every result set to a
 * ResultsetConsumer and every error to a callback. runQuery returns at once while a run is marked
 * active, and otherwise hands off to the synchronized runSQL. runSQL reuses a script runner until
 * it stops being alive. The runner's finish callback walks each executed statement with
 * processStatement, numbering result sets across the whole script. close sets the closed flag,
 * cancels the current options and closes the runner's connection; after that, errors are no longer
 * passed to onError.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.core.ProgressReportedAdaptor;
import com.torvirix.filerunner.sql.ResultsetConsumer;
import com.torvirix.filerunner.sql.ServerDatabase;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs query in DB and calls the consumer for each result, and
 * onError on each error.
 *
 */
public class SQLRunner implements Closeable {

    /**
     * Holds the options of the latest run, so close can cancel the run in progress.
     */
    private SQLOptions options = createOptions();

    private SQLOptions createOptions() {
        // Parsing is switched off, so statements execute; uncommitted transactions are rolled
        // back, with a timeout of 240 in the units SQLOptions uses.
        return new SQLOptions.Builder().parseOnly(false)
                .rollbackAllUncommitedTransactions(true).timeout(240).build();
    }

    private final ServerDatabase db;
    private IScriptRunner runner;
    private boolean isRunning;

    protected boolean closed = false;
    protected final String query;

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    public SQLRunner(ServerDatabase db, String query) {
        this.db = db;
        this.query = query;
    }

    public void runQuery(ResultsetConsumer consumer, Consumer<Exception> onError) {
        // Assigning a fresh object to the field each time means close cancels this run's options,
        // and a previously cancelled options object is never reused.
        runQuery(consumer, onError, options = createOptions());
    }

    public void runQuery(ResultsetConsumer consumer, Consumer<Exception> onError, SQLOptions options) {

        // A call made while another run is active does nothing, and onError is not called.
        if (isRunning) {
            return;
        }
        try {

            runSQL(query, consumer, onError, options);

        } catch (Exception ex) {
            // Subclasses can return false from logException to skip logging, but onError is always
            // told.
            if (logException(ex, query, true)) {
                LOGGER.error("Error while executing query", ex);
            }
            onError.accept(ex);
        } finally {
            // Clears the flag even when runSQL threw, so the next runQuery is not blocked.
            isRunning = false;
        }
    }

    /**
     * Hook for subclasses; the default logs every exception that reaches runQuery.
     */
    protected boolean logException(Exception e, String command, boolean exceptionDuringScriptExecution) {
        return true;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        // Cancels whichever options object the most recent runQuery installed.
        options.cancel();
        if (runner != null) {
            runner.closeConnection();
        }
    }

    /**
     * Runs given SQL and sends all results to the ResultConsumer.
     *
     * @param sql
     * @param resultConsumer
     * @param onError
     * @param so
     * @throws SQLException If SQL connection errors.
     * @throws Exception On other errors
     */
    public synchronized void runSQL(String sql, ResultsetConsumer resultConsumer, Consumer<Exception> onError, SQLOptions so)
            throws SQLException, Exception {

        // Set before the runner is built, so overlapping runQuery calls return early from the
        // start.
        isRunning = true;
        // The runner persists between calls and is replaced only when absent or no longer alive.
        if (runner == null || !runner.isAlive()) {
            runner = createRunner();
        }

        runner.runScript(new StringReader(sql), Arrays.<IProgressReporter>asList(new ProgressReportedAdaptor() {
            // Running total of result sets across all statements in the script. For example, if
            // the first statement yields 2 sets, they are numbered 1 and 2, and the next
            // statement's sets start at 3.
            int prevResults = 0;

            @Override
            public void reportScriptFailure(String command, Statement s, Exception e, boolean exceptionDuringScriptExecution) {
                // After close, failures are dropped instead of reported.
                if (!closed) {
                    onError.accept(e);
                }
                isRunning = false;
            }

            @Override
            public void reportScriptFinished(String command, Statement s, boolean exceptionDuringScriptExecution) {
                try {
                    prevResults += processStatement(s, resultConsumer, prevResults);
                } catch (Exception ex) {
                    if (!closed) {
                        onError.accept(ex);
                    }
                } finally {
                    isRunning = false;
                }
            }
        }), so);

    }

    protected IScriptRunner createRunner() throws SQLException {
        return db.getDb().createRunner(db.getDatabase(), null);
    }

    /**
     * Given a statement it sends all consumer the results and set number to
     * previous results size + this new results set size.
     *
     * @param s
     * @param consumer
     * @param prevResults
     * @return The number of new results
     * @throws SQLException
     */
    protected int processStatement(Statement s, ResultsetConsumer consumer, int prevResults) throws SQLException {
        // Follows the JDBC multi-result protocol: update counts are skipped, and the loop ends
        // only when there is no result set and the update count is -1.
        int numResults = 0; // The amount of new resultsets added by this

        while (true) {
            try (ResultSet r = s.getResultSet();) {
                if (r == null) {
                    int updateCount = s.getUpdateCount();
                    if (updateCount == -1) {
                        break;
                    }
                } else {
                    // The pre-increment numbers sets from prevResults + 1; for example, with
                    // prevResults 3 the first set here is number 4.
                    consumer.consume(r, (++numResults + prevResults));
                }

                // Advances to the next result. The try-with-resources then closes the set just
                // consumed, so the consumer must finish reading it before returning.
                s.getMoreResults();
            }
        }

        return numResults;
    }

    public boolean isRunning() {
        return isRunning;
    }

}
