/*
 * Loads SQL Server Agent jobs from the msdb database and hands them to a consumer supplied by the
 * caller. execute runs one query batch through a runner. The first result set builds one job per
 * row, with its id, name, enabled flag and a last-run history decoded from packed integer date and
 * time columns. The second result set is matched to those jobs by native id to add messages,
 * finish times and durations, and only then is the consumer called. The runner is shared state:
 * cleanup closes and clears it, and execute rebuilds it when it finds it cleared.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.commands;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.ResultsetConsumer;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.jobs.CommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerAgentJobServer;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJob;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJobHistory;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerRunner;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.SQLServerJobResult;
import com.torvirix.filerunner.view.activity.SQLRunner;
import com.torvirix.filerunner.view.jobs.Cleanupable;
import com.torvirix.filerunner.view.jobs.IJob;
import com.torvirix.filerunner.view.jobs.IJobObject;
import com.torvirix.filerunner.view.jobs.JobResultType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadCommand extends AJobCommand implements Cleanupable {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(LoadCommand.class);
	/**
	 * Read once for the class; the same text is passed to logException so that errors are reported
	 * with the query.
	 */
	private static final String LOAD_JOB_COMMAND = readQueryString("sqlserver_job_list.sql");

	private final SQLServerAgentJobServer server;
	/**
	 * Volatile so that the null written by cleanup is seen by a later execute.
	 */
	private volatile SQLRunner runner;
	private final Database serverDatabase;
	/**
	 * True only while execute runs; the finally block resets it even when the query throws.
	 */
	private boolean executing = false;
	/**
	 * Never reset, so once set, later cleanup calls do nothing, even if execute has since built a
	 * new runner.
	 */
	private volatile boolean cleaning = false;

	public LoadCommand(SQLServerAgentJobServer server, Database serverDatabase) {
		this.server = server;
		this.serverDatabase = serverDatabase;
		createRunner();
	}

	private void createRunner() {
		this.runner = new SQLServerRunner(
				new ServerDatabase(this.serverDatabase, "msdb"), LOAD_JOB_COMMAND);
	}

	public boolean isExecuting() {
		return this.executing;
	}

	/**
	 * Synchronized, so one instance runs a single load at a time. Jobs reach the caller only
	 * through jobsConsumer; errors are logged rather than thrown, and the new CommandResult is
	 * returned unchanged.
	 */
	public synchronized ICommandResult<IJobObject> execute(final Consumer<List<IJob>> jobsConsumer) {
		this.executing = true;
		try {
			SQLRunner current = this.runner;
			// The runner is null after cleanup, so it is rebuilt against msdb.
			if (current == null) {
				current = new SQLServerRunner(
						new ServerDatabase(this.serverDatabase, "msdb"), LOAD_JOB_COMMAND);
				this.runner = current;
			}
			final CommandResult result = new CommandResult();
			try {
				current.runQuery(new ResultsetConsumer() {
					// Carries the list built from result set 1 over to the callback for result set
					// 2; callbacks with any other count are ignored. If result set 2 arrives
					// without result set 1, enrich fails on the null list and the exception is
					// only logged.
					private List<IJob> jobs;

					@Override
					public void consume0(final ResultSet rs, final int count) throws Throwable {
						try {
							if (count == 1) {
								this.jobs = getJobs(LoadCommand.this.server,
										rs);
							} else if (count == 2) {
								enrich(rs, this.jobs);
								jobsConsumer.accept((this.jobs));
							}

						} catch (final Exception ex) {
							// Errors inside a callback are logged here and not rethrown.
							if (logException(ex, LOAD_JOB_COMMAND, true)) {
								LOGGER.error("Error while getting data", ex);
							}
						}
					}
				}, runnerError -> {
					if (logException(runnerError, LOAD_JOB_COMMAND, false)) {
						LOGGER.error("Error while executing runner",
								runnerError);
					}

				});
			} catch (final Exception ex) {
				if (logException(ex, LOAD_JOB_COMMAND, false)) {
					LOGGER.error("Error while setting up runner",
							ex);
				}
			}
			return result;
		} finally {
			this.executing = false;
		}
	}

	private void enrich(final ResultSet rs, final List<IJob> jobs)
			throws Exception {
		// Indexed by the raw job_id so that second-set rows can be matched; if two jobs share an
		// id, the later one wins.
		final Map<String, SQLServerJob> messageMap = new HashMap<>();
		jobs.forEach(candidate -> {
			final SQLServerJob j = (SQLServerJob) candidate;
			messageMap.put(j.getNativeId(), j);
		});

		// The currentDate column is optional; checking the metadata first avoids getTimestamp
		// throwing on an unknown column.
		boolean hascurrentDate = false;
		for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
			final String columnName = rs.getMetaData().getColumnName(i + 1);
			if (columnName.equalsIgnoreCase("currentDate")) {
				hascurrentDate = true;
				break;
			}
		}

		while (rs.next()) {
			final String jobId = rs.getString("job_id");
			final SQLServerJob matchingJob = messageMap.get(jobId);
			// Rows for jobs that were not in the first result set are skipped.
			if (matchingJob == null) {
				continue;
			}
			final String message = rs.getString("message");
			final Timestamp tsLastRun = rs.getTimestamp("start_execution_date");
			final Timestamp tsLastStopped = rs
					.getTimestamp("stop_execution_date");

			final Timestamp currentExecuting = hascurrentDate ? rs
					.getTimestamp("currentDate") : null;
			if (matchingJob.getLastRun().isPresent()) {
				final SQLServerJobHistory history = (SQLServerJobHistory) matchingJob
						.getLastRun().get();
				// The message is copied only when this row's start time equals the last run taken
				// from the first set, so text from another run is not attached.
				if (tsLastRun != null
						&& StringUtils.isNotEmpty(message)
						&& history.getResult() != null
						&& history.getLastRun() != null
						&& tsLastRun.toLocalDateTime().equals(
								history.getLastRun())) {
					((SQLServerJobResult) history.getResult())
							.setMessage(message);
				}
				// Overwritten even with null, which marks the run as unfinished.
				history.setLastRunFinished(tsLastStopped != null ? tsLastStopped
						.toLocalDateTime() : null);

				if (tsLastRun != null) {
					history.setLastRun(tsLastRun.toLocalDateTime());
				}
				// A run counts as ongoing only when it has no stop time and its result is RUNNING
				// or absent. For example, a null stop with result SUCCESS gives false, so the
				// duration end stays null.
				boolean continuing = tsLastStopped == null;
				if (continuing && history.getResult() != null) {
					if (history.getResult().getResult() != JobResultType.RUNNING) {
						continuing = false;
					}
				}

				// For an ongoing run, the duration is measured up to the server's currentDate.
				history.setExecutionDurationInMs(DateUtils.getDuration(
						tsLastRun != null ? tsLastRun.toLocalDateTime() : null,
						tsLastStopped != null ? tsLastStopped.toLocalDateTime()
								: (currentExecuting != null && continuing ? currentExecuting
										.toLocalDateTime() : null)));
			}

		}

	}

	private List<IJob> getJobs(final SQLServerAgentJobServer server,
			final ResultSet rs) throws Exception {
		final List<IJob> jobs = new ArrayList<>();
		while (rs.next()) {
			final SQLServerJob job = new SQLServerJob(server);
			jobs.add(job);
			final String jobId = rs.getString("job_id");
			// The prefix keeps ids distinct across servers; the native id stays raw for matching
			// in enrich.
			job.setId("MSSQL_" + server.getId() + "_" + jobId);
			job.setNativeId(jobId);
			job.setName(rs.getString("name"));
			// Any value other than 1 counts as disabled.
			job.setEnabled(rs.getInt("enabled") == 1);
			getLastRunFromJob(rs, job);
		}
		return jobs;
	}

	public static Timestamp getStampFromDateAndTime(final ResultSet rs,
			final String nameColumn, final String timeColumn) {
		return getStampFromDateAndTime(rs, nameColumn, timeColumn, null);
	}

	private static Timestamp getStampFromDateAndTime(final ResultSet rs,
			final String nameColumn, final String timeColumn,
			final DateFormat format) {
		try {

			Timestamp lastExec = null;
			// The date is a packed integer; NULL or 0 means no date, and the result is then null.
			Integer lastRunDate = rs.getInt(nameColumn);
			if (rs.wasNull() || lastRunDate.equals(0)) {
				lastRunDate = null;
			}
			Integer lastRunTime = rs.getInt(timeColumn);
			// A NULL time is read as midnight.
			if (rs.wasNull()) {
				lastRunTime = 0;
			}
			if (lastRunDate != null && lastRunTime != null) {

				// The time is packed as hhmmss, so 93005 gives hours 9, mins 30, secs 5.
				final int secs = lastRunTime % 100;
				final int mins = (lastRunTime / 100) % 100;
				final int hours = lastRunTime / 10000;
				final int days = lastRunDate % 100;
				final int month = (lastRunDate / 100) % 100;
				final int year = lastRunDate / 10000;
				try {
					// The deprecated constructor takes years since 1900 and a zero-based month;
					// month 0 is kept as January, and a constructor failure gives null.
					return new Timestamp(year - 1900, month == 0 ? 0 : month - 1, days,
							hours, mins, secs, 0);
				} catch (final Exception e) {
					// Just return null
				}
			}
			return lastExec;

		} catch (final Exception ex) {
			return null;
		}
	}

	private void getLastRunFromJob(final ResultSet rs, final SQLServerJob job)
			throws SQLException {
		final SQLServerJobHistory history = new SQLServerJobHistory();
		final Timestamp lastExec = getStampFromDateAndTime(rs, "last_run_date",
				"last_run_time", null);
		final Timestamp nextExec = getStampFromDateAndTime(rs, "next_run_date",
				"next_run_time", null);

		history.setLastRun(lastExec != null ? lastExec.toLocalDateTime() : null);
		history.setNextRun(nextExec != null ? nextExec.toLocalDateTime() : null);

		final SQLServerJobResult result = new SQLServerJobResult();
		// Empty by default; enrich replaces it when a matching message row exists.
		result.setMessage("");
		JobResultType type = JobResultType.UNKNOWN;
		final int currentStatus = rs.getInt("current_execution_status");
		// Only status 4 is decoded from last_run_outcome; every other status is reported as
		// RUNNING.
		if (currentStatus == 4) {
			switch (rs.getInt("last_run_outcome")) {
			case 0:
				// getInt returns 0 for NULL, so wasNull separates a job that never ran from a
				// failure.
				type = rs.wasNull() ? JobResultType.NEVER_STARTED
						: JobResultType.FAILURE;
				break;
			case 1:
				type = JobResultType.SUCCESS;
				break;
			case 3:
				type = JobResultType.CANCELLED;
				break;
			default:
				type = JobResultType.UNKNOWN;
				break;
			}
		} else {
			type = JobResultType.RUNNING;
		}
		result.setResult(type);
		history.setResult(result);

		job.setLastRun(history);
	}

	@Override
	public void cleanup() {
		if (this.cleaning) {
			return;
		}
		this.cleaning = true;
		if (this.runner != null) {
			try {
                // Close failures are ignored, and the finally block clears the field so that the
                // next execute builds a fresh runner.
                this.runner.close();
            } catch (final Exception e) {
                // Failures while closing are ignored
            } finally {
                this.runner = null;
            }
		}
	}

}
