/*
 * Polls SQL Server sessions with a query read from the sqlserver.query resource and turns each row
 * into a SQLServerActivity for a consumer. getActivities returns at once while a poll is marked
 * running, and otherwise calls the synchronized runSQL. runSQL keeps one persistent runner and
 * rebuilds it when it has no runner, its connection is closed, or the last run failed and the
 * runner died. Errors are logged unless SQL Server classes them as transient; they never reach the
 * consumer. A second runner, stopRunner, is used only to send KILL, and close shuts down both
 * runners.
 */
package com.torvirix.filerunner.view.activity.sqlserver;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.ProgressReportedAdaptor;
import com.torvirix.filerunner.sql.ResultsetConsumer;
import com.torvirix.filerunner.sql.sqlserver.SQLServerDatabaseContext;
import com.torvirix.filerunner.view.activity.Activity;
import com.torvirix.filerunner.view.activity.ActivityHandler;
import com.torvirix.filerunner.view.activity.ActivityStatus;
import com.torvirix.filerunner.view.activity.IRunner;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLServerMonitorer implements IRunner {

    /**
     * Replaced on each poll, so close cancels the options of the poll in progress.
     */
    private SQLOptions options = createSQLOptions();
    /**
     * Key names in each activity's extra fields.
     */
    public static final String PROGRESS_XML = "PROGRESS_XML";
    public static final String TRANSACTION_ID = "TRANSACTION_ID";

    private Database db;
    private IScriptRunner runner;
    private IScriptRunner stopRunner;
    private boolean isRunning;
    protected boolean closed = false;
    /**
     * Read once per instance; if loading fails, the query is an empty string.
     */
    private final String query = readQueryString("sqlserver.query");
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerMonitorer.class);
    /**
     * Set by the failure callback; it makes the next runSQL check whether the runner is still
     * alive.
     */
    private boolean lastError = false;

    public SQLServerMonitorer(Database db) {
        this.db = db;
    }

    @Override
    public Database getDatabase() {
        return db;
    }

    @Override
    public void getActivities(Consumer<List<Activity>> consumer) {
        if (isRunning) {
            return;
        }
        try {

            // The consumer is called once for each result set the query returns, with that set's
            // activities.
            runSQL(query, (rs, result) -> consumer.accept(processSQL(rs, result)), options = createSQLOptions());

        } catch (Exception ex) {
            // Transient failures are dropped without logging or any callback.
            if (!SQLServerDatabaseContext.isTransientError(ex)) {
                LOGGER.error("Error while running: " + db, ex);
            }
        } finally {
            isRunning = false;
        }
    }

    private String readQueryString(String string) {
        try {
            // The resource is resolved relative to ActivityHandler's package. Any exception while
            // reading it is logged, and an empty query is returned.
            return FileUtils.streamContents(ActivityHandler.class.getResourceAsStream(string), "UTF8");
        } catch (Exception e) {
            LOGGER.error("Error while loading:" + string, e);
        }
        return "";
    }

    /**
     *
     * @param rs ResultSet to process.
     * @param result unused
     * @return List of activities
     * @throws SQLException any SQL error
     */
    List<Activity> processSQL(ResultSet rs, int result) throws SQLException {
        List<Activity> acs = new ArrayList<>();
        while (rs.next()) {
            String dbName = rs.getString("dbname");
            String objectName = rs.getString("objname");
            String statement = rs.getString("SQLStatement");
            // The int session id becomes text, so activity ids compare as strings.
            String session_id = String.valueOf(rs.getInt("Session_id"));
            String blockedBy = rs.getString("BlockedBy");
            String loginName = rs.getString("Login");
            long elapsedMs = rs.getLong("ElapsedMS");
            long connectionWrites = rs.getLong("ConnectionWrites");
            long connectionReads = rs.getLong("ConnectionReads");
            // getFloat returns 0 for SQL NULL; wasNull turns that into null, so "no progress"
            // stays different from 0%.
            Float completedPercent = rs.getFloat("Completed");
            if (rs.wasNull()) {
                completedPercent = null;
            }
            String progressXML = rs.getString("ProgressXML");
            Integer status = rs.getInt("requestStatus");

            if (rs.wasNull()) {
                status = null;
            }

            SQLServerActivity ac = new SQLServerActivity(db, session_id, statement, dbName,
                    objectName, loginName, elapsedMs, connectionReads, connectionWrites, blockedBy) {
                // Two activities share a plan query when server and session id match and their
                // TRANSACTION_ID values are equal; both being absent also counts as equal.
                @Override
                public boolean isSameQueryForQueryPlan(Activity ac) {
                    return ((ac.getServer()).equals(getServer()) && ac.getId().equals(getId()))
                            ? Objects.equals(ac.getExtraFields().get(TRANSACTION_ID), getExtraFields().get(TRANSACTION_ID))
                            : false;
                }

            };

            // A missing status or a status of 0 means IDLE; any other value means RUNNING.
            ac.setStatus(status == null || status.equals(0) ? ActivityStatus.IDLE : ActivityStatus.RUNNING);

            // The key is stored only for a non-NULL transaction id, so its absence means "no
            // transaction" to the plan comparison.
            Long transaction_id = rs.getLong("transaction_id");
            if (!rs.wasNull()) {
                ac.getExtraFields().put(TRANSACTION_ID, transaction_id);
            }
            ac.setCompleted(completedPercent);
            // PROGRESS_XML is stored even when it is null.
            ac.getExtraFields().put(PROGRESS_XML, progressXML);
            ac.getExtraFields().put("APPLICATION", rs.getString("ProgramName"));

            Integer openTransactions = rs.getInt("open_transaction_count");
            if (rs.wasNull()) {
                openTransactions = null;
            }
            ac.getExtraFields().put("OPEN_TRANSACTIONS", openTransactions);
            // Runs last, so the plan's snapshot of the extra fields includes the transaction id,
            // progress XML, application and open-transaction count.
            ac.setQueryPlan(rs.getString("QueryPlan"));

            acs.add(ac);
        }

        rs.close();

        return acs;
    }

    @Override
    public void close() {
        // Setting closed stops the callbacks from logging failures caused by the shutdown.
        closed = true;
        options.cancel();
        if (runner != null) {
            runner.closeConnection();
        }
        if (stopRunner != null) {
            stopRunner.closeConnection();
            // Cleared so the next stopActivity creates a fresh stop runner.
            stopRunner = null;
        }
    }

    /**
     * Runs given SQL and sends all results to the ResultConsumer.
     *
     * @param sql Query to run
     * @param resultConsumer ResultSet consumer
     * @param so Options for running query
     * @throws SQLException If SQL connection errors.
     * @throws Exception On other errors
     */
    public synchronized void runSQL(String sql, ResultsetConsumer resultConsumer, SQLOptions so)
            throws SQLException, Exception {

        isRunning = true;
        // Because && binds tighter than ||, this reads: no runner, or connection closed, or (last
        // run failed and runner not alive).
        if (runner == null || runner.getConnection().isClosed() || lastError && !runner.isAlive()) {
            if (runner != null) {
                runner.closeConnection();
            }

            // If creation fails, the running flag, the options and the runner field are reset, and
            // the exception is rethrown for getActivities to log.
            try {
                runner = createRunner();
            } catch (Exception ex) {
                isRunning = false;
                options.cancel();
                if (runner != null) {
                    runner.closeConnection();
                }
                runner = null;
                throw ex;
            }

        }

        // Cleared before each run; only a new failure sets it again.
        lastError = false;

        runner.runScript(new StringReader(sql), Arrays.<IProgressReporter>asList(new ProgressReportedAdaptor() {
            int prevResults = 0;

            @Override
            public void reportScriptFailure(String command, Statement s, Exception e, boolean exceptionDuringScriptExecution) {
                if (!closed) {

                    if (!SQLServerDatabaseContext.isTransientError(e)) {
                        LOGGER.error("Running script in {}: {} failed with {}", db, command, e);
                    }

                    // Recorded only while open, so failures during shutdown do not force the
                    // runner to be rebuilt.
                    lastError = true;

                }
                isRunning = false;
            }

            @Override
            public void reportScriptFinished(String command, Statement s, boolean exceptionDuringScriptExecution) {
                try {
                    // Result-set numbering continues across the script's statements.
                    prevResults += processStatement(s, resultConsumer, prevResults);
                } catch (Exception ex) {
                    if (!closed) {
                        if (!SQLServerDatabaseContext.isTransientError(ex)) {
                            LOGGER.error("Processing statement in {} from command {} failed with exception {}", db, command, ex);
                        }
                    }
                } finally {
                    isRunning = false;
                }
            }
        }), so);

    }

    /**
     * Both the polling and the stop runner are created this way, with an empty database argument.
     */
    private IScriptRunner createRunner() throws SQLException {
        return db.createRunner("", null);
    }

    /**
     * Given a statement it sends all consumer the results and set number to
     * previous results size + this new results set size.
     *
     * @param s Executed statement
     * @param consumer Resultset consumer for results
     * @param prevResults The correct sequence number if multiple select
     * statements
     * @return The number of new results
     * @throws SQLException
     */
    protected int processStatement(Statement s, ResultsetConsumer consumer, int prevResults) throws SQLException {
        // Same walk as in SQLRunner: update counts are skipped, the loop stops at no result with
        // update count -1, and sets are numbered from prevResults + 1.
        int resultSets = 0; // The amount of new resultsets added by this

        while (true) {
            try (ResultSet r = s.getResultSet();) {
                if (r == null) {
                    int updateCount = s.getUpdateCount();
                    if (updateCount == -1) {
                        break;
                    }
                } else {
                    consumer.consume(r, (++resultSets + prevResults));
                }

                s.getMoreResults();
            }
        }

        return resultSets;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Lets callers clear or set the guard that getActivities checks.
     */
    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    @Override
    public synchronized void stopActivity(Activity activity) {
        try {

            // The stop runner is rebuilt only when it is absent or dead; a dead one has its
            // connection closed first.
            if (stopRunner == null || !stopRunner.isAlive()) {

                if (stopRunner != null) {
                    stopRunner.closeConnection();
                }

                stopRunner = createRunner();
            }

            // Runs with a fresh default SQLOptions, so cancelling the polling options in close
            // does not affect it. The bare adaptor ignores any results.
            stopRunner.runScript(new StringReader("KILL " + activity.getId()), Arrays.<IProgressReporter>asList(new ProgressReportedAdaptor()), new SQLOptions());
        } catch (Exception e) {
            // A failed stop is printed and then shown to the user in a dialog with no parent
            // window.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error occured while stopping task: " + activity.getId() + ": " + e.getMessage());
        }
    }

    /**
     * Same settings as SQLRunner: execute rather than parse only, roll back uncommitted
     * transactions, timeout 240.
     */
    private SQLOptions createSQLOptions() {
        return new SQLOptions.Builder().parseOnly(false)
                .rollbackAllUncommitedTransactions(true)
                .timeout(240)
                .build();
    }
}
