/*
 * Polls SQL Server session activity and stops sessions. getActivities runs the query from the
 * sqlserver.query resource through a script runner that is created lazily. When a statement
 * finishes, processStatement walks every result set, and processSQL turns each row into a
 * DefaultActivity for the caller's consumer. stopActivity sends KILL through a separate runner.
 * isRunning is set before a run and cleared on failure or finish, so a poll that overlaps another
 * returns early.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.ProgressReportedAdaptor;
import com.torvirix.filerunner.sql.ResulsetConsumer;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Runner implements IRunner {
    /**
     * One options object serves every poll, so close can cancel it. It runs the script for real
     * rather than parse-only and rolls back uncommitted transactions.
     */
    final SQLOptions defaultOptions = new SQLOptions.Builder().parseOnly(false).rollbackAllUncommitedTransactions(true).timeout(240).build();
    Database db;
    IScriptRunner runner;
    IScriptRunner stopRunner;
    private boolean isRunning;
    protected boolean closed = false;
    /**
     * Loaded once per instance during field initialisation; a load failure leaves an empty query
     * rather than throwing.
     */
    private final String query = readQueryString("sqlserver.query");
    private static final Logger LOGGER = LoggerFactory.getLogger(Runner.class);

    Runner(Database db) {
        this.db = db;
    }

    @Override
    public Database getDatabase() {
        return db;
    }

    @Override
    public void getActivities(Consumer<List<Activity>> consumer) {
        // While a poll is still in progress this call does nothing, and the consumer is not
        // called.
        if (isRunning) {
            return;
        }
        try {
            runSQL(query, (rs, result) -> consumer.accept(processSQL(rs, result)), defaultOptions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String readQueryString(String string) {
        try {
            // The resource name is resolved relative to ActivityHandler's class, not Runner's.
            return FileUtils.streamContents(ActivityHandler.class.getResourceAsStream(string), "UTF8");
        } catch (Exception e) {
            LOGGER.error("Error while loading:" + string, e);
            return "";
        }
    }

    List<Activity> processSQL(ResultSet rs, int result) throws SQLException {
        List<Activity> acs = new ArrayList<>();
        while (rs.next()) {
            DefaultActivity ac = new DefaultActivity(db, String.valueOf(rs.getInt("Session_id")), rs.getString("SQLStatement"),
                    rs.getString("dbname"), rs.getString("objname"), rs.getString("Login"), rs.getLong("ElapsedMS"),
                    rs.getLong("ConnectionReads"), rs.getLong("ConnectionWrites"), rs.getString("BlockedBy"));
            ac.setQueryPlanXML(rs.getString("QueryPlan"));
            acs.add(ac);
        }
        rs.close();
        return acs;
    }

    @Override
    public void close() {
        // Set before the connections close, so failures reported by the interrupted script are not
        // logged.
        closed = true;
        defaultOptions.cancel();
        if (runner != null) {
            runner.closeConnection();
        }
        if (stopRunner != null) {
            stopRunner.closeConnection();
        }
    }

    public synchronized void runSQL(String sql, ResulsetConsumer resultConsumer, SQLOptions so) throws SQLException, Exception {
        setRunning(true);
        try {
        // A runner is created on first use and again whenever the previous one is no longer alive.
        if (this.runner == null || !this.runner.isAlive()) {
            this.runner = createRunner();
        }
        runner.runScript(new StringReader(sql), Arrays.<IProgressReporter>asList(new ProgressReportedAdaptor() {
            // Counts result sets across the statements of one script so numbering continues: if
            // the first statement gave two sets, the next statement's first set is number 3.
            int prevResults = 0;

            @Override
            public void reportScriptFailure(String command, Statement s, Exception e, boolean result) {
                if (!closed) {
                    LOGGER.error("Running script {} failed with {}", command, e);
                }
                setRunning(false);
            };

            @Override
            public void reportScriptFinished(String command, Statement s, boolean result) {
                try {
                    prevResults += processStatement(s, resultConsumer, prevResults);
                } catch (Exception ex) {
                    if (!closed) {
                        LOGGER.error("Processing statement from command {} failed with exception {}", command, ex);
                    }
                    return;

                } finally {
                    // The flag is cleared after each finished statement, even when processing
                    // failed.
                    setRunning(false);
                }
            };
        }), so);
        } catch (Exception e) {
            // Clears the flag when starting the script throws, so later polls are not blocked for
            // good.
            setRunning(false);
            throw e;
        }

    }

    private IScriptRunner createRunner() throws SQLException {
        return db.createRunner("", null);
    }

    /**
     * Passes every result set of the statement to the consumer and returns how many result sets there were.
     */
    @SuppressWarnings("resource")
    protected int processStatement(Statement statement, ResulsetConsumer resultConsumer, int prevResults) throws SQLException {
        ResultSet resultSet;
        int resultSetCount = 0;

        // Walks JDBC results in turn: a result set is consumed, an update count is skipped, and a
        // null result set with update count -1 ends the loop.
        while (true) {
            resultSet = statement.getResultSet();
            // try-with-resources closes each set after the consumer returns; a null resource is
            // allowed.
            try (ResultSet c = resultSet) {
                if (resultSet == null) {
                    int uc = statement.getUpdateCount();
                    if (uc == -1) {
                        break;
                    }
                    statement.getMoreResults();
                } else {
                    resultSetCount++;
                    // Numbers start at 1 and are offset by prevResults.
                    resultConsumer.consume(resultSet, resultSetCount + prevResults);
                    statement.getMoreResults();
                }
            }
        }
        return resultSetCount;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    @Override
    public synchronized void stopActivity(Activity activity) {
        try {
            if (this.stopRunner == null || !this.stopRunner.isAlive()) {
                this.stopRunner = createRunner();
            }
            // Kills by session id on its own runner with a new SQLOptions rather than the shared,
            // cancellable one; any error is shown in a dialog.
            stopRunner.runScript(new StringReader("KILL " + activity.getId()), Arrays.<IProgressReporter>asList(new ProgressReportedAdaptor()),
                    new SQLOptions());
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error occured while stopping task: " + activity.getId() + ": " + e.getMessage());
        }
    }

}
