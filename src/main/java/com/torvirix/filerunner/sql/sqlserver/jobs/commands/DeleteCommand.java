/*
 * Deletes SQL Server Agent jobs one by one by calling sp_delete_job in msdb with each job's native
 * id. removeHistory becomes @delete_history 1 or 0, and schedules are always kept. The procedure's
 * return code is read back and turned into an ok or failure entry per job in one shared
 * CommandResult, so one failing job does not stop the rest.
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

public class DeleteCommand {

	public ICommandResult<IJobObject> execute(Database serverDatabase, List<IJobObject> objects,
			boolean removeHistory) {
		CommandResult result = new CommandResult();

		for (IJobObject job : objects) {
			try {
				// A fresh runner per job, closed by try-with-resources after its query.
				try (SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"),
						new StringBuilder()
								.append("declare @retval int\n").append("exec @retval = sp_delete_job @job_id = '")
								.append(((SQLServerJob) job).getNativeId()).append("', @delete_history = ")
								.append(removeHistory ? 1 : 0).append("\n, @delete_unused_schedule = 0\n")
								.append("select @retval AS [retval]").toString())) {
					// The return code is selected as retval so it comes back as a result set: null
					// fails with a fetch message, nonzero fails with the code, zero is ok.
					runner.runQuery((rs, count) -> {
						try {

							while (rs.next()) {
								int returnValue = rs.getInt("retval");
								if (rs.wasNull()) {
									result.addFailureResult(job,
											"Retval null, something wrong when " + "fetching result", null);
									continue;
								}
								if (returnValue != 0) {
									result.addFailureResult(job, "Job delete failed with error code:" + returnValue,
											null);
									continue;
								}
								result.addOkResult(job);
							}
						} catch (Exception ex) {
							result.addFailureResult(job, "Failed while fetching job deleted status", ex);
						}

					}, (error) -> {
						result.addFailureResult(job, "Failed while executing job stop", error);
					});
				}
			} catch (Exception ex) {
				// Errors from building, running or closing the runner are recorded against the
				// current job.
				result.addFailureResult(job, "Failed while setting up job runner", ex);
			}

		}
		return result;
	}
}
