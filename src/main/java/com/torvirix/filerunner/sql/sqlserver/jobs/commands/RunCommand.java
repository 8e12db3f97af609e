/*
 * Starts each given SQL Agent job through sp_start_job in msdb and collects a per-job outcome.
 * Every job gets its own runner and batch, closed after use, and any retval of 0 adds an OK result
 * while nonzero, null or thrown errors add failures.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.commands;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.jobs.CommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJob;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerRunner;
import com.torvirix.filerunner.view.activity.SQLRunner;
import com.torvirix.filerunner.view.jobs.IJobObject;

import java.util.List;

public class RunCommand {

    public ICommandResult<IJobObject> execute(Database serverDatabase, List<IJobObject> objects) {
        CommandResult result = new CommandResult();
        // Each object is cast to SQLServerJob; a failed cast lands in the outer catch, so that job
        // gets a failure and the loop moves on to the next one.
        for(IJobObject job : objects) {
            // single quotes in the job id are doubled so it stays inside the SQL string literal
            try (SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"),
                    "declare @retval int\nexec @retval = sp_start_job @job_id = '"
                            + String.valueOf(((SQLServerJob) job).getNativeId()).replace("'", "''")
                            + "', @error_flag = 1, @server_name = NULL, @step_name = NULL, "
                            + "@output_flag = 0\n"
                            + "select @retval AS [retval]")) {
                // One OK or failure result is added for each retval row returned.
                runner.runQuery((rs, count) -> {
                    try {
                        while (rs.next()) {
                            int returnValue = rs.getInt("retval");
                            if (rs.wasNull()) {
                                result.addFailureResult(job, "Retval null, something wrong when " +
                                        "fetching result", null);
                            } else if (returnValue != 0) {
                                result.addFailureResult(job, "Job start failed with error code:" +
                                        returnValue, null);
                            } else {
                                result.addOkResult(job);
                            }
                        }
                    } catch (Exception ex) {
                        result.addFailureResult(job, "Failed while fetching job started status", ex);
                    }
                }, ex -> {
                    result.addFailureResult(job, "Failed while executing job start", ex);
                });
            } catch (Exception ex) {
                // Catches failures from building the runner, the cast, or closing the runner.
                result.addFailureResult(job, "Failed while setting up job runner", ex);
            }

        }
        return result;
    }
}
