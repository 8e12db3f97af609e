/*
 * Loads SQL Server Agent history for several jobs in one batch against msdb: LOAD_START followed
 * by one LOAD_MAIN_QUERY per job with that job's native id filled in. Each result set is matched
 * to its job by position. Its rows become SQLServerJobLog records, with step rows nested under the
 * preceding step 0 record, and the callback from params receives the accumulated list after each
 * handled result set. Per-job ok or failure entries are collected in the returned CommandResult.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.commands;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.SQLBuilder;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.SQLScriptBuilder;
import com.torvirix.filerunner.sql.sqlserver.jobs.CommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJob;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJobLog;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerRunner;
import com.torvirix.filerunner.view.activity.SQLRunner;
import com.torvirix.filerunner.view.jobs.IJobLogRecord;
import com.torvirix.filerunner.view.jobs.IJobObject;
import com.torvirix.filerunner.view.jobs.JobHistoryParams;
import com.torvirix.filerunner.view.jobs.JobResultType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryCommand extends AJobCommand {

	private static final Logger LOGGER = LoggerFactory.getLogger(HistoryCommand.class);
	/**
	 * Read once at class load from resources beside AJobCommand.
	 */
	private static final String LOAD_START = readQueryString("sqlserver_jobhistory_list_start.sql");
	private static final String LOAD_MAIN_QUERY = readQueryString("sqlserver_jobhistory_list.sql");

	@SneakyThrows
	public synchronized ICommandResult<IJobObject> execute(Database serverDatabase,
			List<IJobObject> history, JobHistoryParams params) {
		CommandResult result = new CommandResult();
		params.getFilter();
		Consumer<List<IJobLogRecord>> consumer = params.getCallback();
		SQLBuilder builder = new SQLBuilder(LOAD_START);
		// Append order fixes which result set belongs to which job.
		for (int i = 0; i < history.size(); i++) {
			builder.append(new SQLScriptBuilder(LOAD_MAIN_QUERY).add(((SQLServerJob) history.get(i)).getNativeId())
					.build());
		}

		try (SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"), builder.build());) {
			// Created once, so rows accumulate across all result sets of the batch.
			List<IJobLogRecord> historyRows = new ArrayList<>();
			runner.runQuery((rs, count) -> {
				try {
					// Result sets beyond the number of jobs are ignored; count is 1-based, so
					// result set 1 maps to index 0.
					if (count > history.size())
						return;
					SQLServerJob job = (SQLServerJob) history.get(count - 1);
					SQLServerJobLog log = null;
					while (rs.next()) {
						int instanceId = rs.getInt("instance_id");
						String jobId = rs.getString("job_id");
						int stepId = rs.getInt("step_id");
						String stepName = rs.getString("step_name");
						String message = rs.getString("message");
						int runStatus = rs.getInt("run_status");
						int runDurationHHMMSS = rs.getInt("run_duration");
						// run_duration is encoded as HHMMSS; convert to seconds
						int runDuration = (runDurationHHMMSS / 10000) * 3600 + ((runDurationHHMMSS % 10000) / 100) * 60
								+ runDurationHHMMSS % 100;
						// Example: run_duration 13045 gives 1*3600 + 30*60 + 45 = 5445 seconds,
						// stored as 5445000 ms by setDuration below.
						SQLServerJobLog logRecord = new SQLServerJobLog();
						logRecord.setServer(job.getJobServer());
						logRecord.setObject(job);
						logRecord.setStepId(stepId);
						logRecord.setStepName(stepName);
						logRecord.setMessage(message);
						// Combines the separate date and time columns; a null stamp leaves the log
						// date null.
						Timestamp date = LoadCommand.getStampFromDateAndTime(rs, "run_date", "run_time");
						logRecord.setLogDate(date == null ? null : date.toLocalDateTime());
						logRecord.setDuration(runDuration * 1000L);
						logRecord.setInstanceId(instanceId);
						JobResultType jobresult = JobResultType.UNKNOWN;
						// 0 is failure, 1 success, 3 cancelled, 2 and 4 both map to RUNNING, and
						// any other value stays UNKNOWN.
						switch (runStatus) {
						case 0:
							jobresult = JobResultType.FAILURE;
							break;
						case 1:
							jobresult = JobResultType.SUCCESS;
							break;
						case 2:
							jobresult = JobResultType.RUNNING;
							break;
						case 3:
							jobresult = JobResultType.CANCELLED;
							break;
						case 4:
							jobresult = JobResultType.RUNNING;
							break;
						default:
							break;
						}
						logRecord.setResult(jobresult);
						// A step 0 row starts a top-level record and becomes the current parent;
						// later rows with the same job id attach as its details. A row without a
						// matching parent stands alone and clears the parent; for rows of steps 0,
						// 1, 2 of one job, one record with two details results.
						if (stepId == 0) {
							historyRows.add(logRecord);
							log = logRecord;
						} else if (log != null && jobId.equals(((SQLServerJob) log.getObject()).getNativeId())) {
							log.getDetails().add(logRecord);
						} else {
							historyRows.add(logRecord);
							log = null;
						}
					}
					result.addOkResult(history.get(count - 1));
				} catch (Exception ex) {
					result.addFailureResult(history.get(count - 1), "Failed while fetching job deleted status", ex);
				}
				// Called after every handled result set, even a failed one, with the whole list
				// gathered so far.
				consumer.accept(historyRows);
			}, (error) -> {
				// Execution errors have no result-set position, so they are recorded against the
				// first job.
				result.addFailureResult(history.get(0), "Failed while executing job stop", error);
			});
		} catch (Exception ex) {
			result.addFailureResult(history.get(0), "Failed while setting up job runner", ex);
		}

		return result;
	}
}
