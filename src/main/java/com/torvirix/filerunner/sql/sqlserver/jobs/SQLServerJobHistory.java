/*
 * Holds one snapshot of a job's run timing and outcome: the last start, the next scheduled run,
 * the last finish, the result and the duration. The setters fill it in, and the interface getters
 * expose it to the view layer.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.filerunner.sql.sqlserver.jobs.steps.SQLServerJobResult;
import com.torvirix.filerunner.view.jobs.IJobHistory;
import com.torvirix.filerunner.view.jobs.IJobResult;

import java.time.LocalDateTime;

public class SQLServerJobHistory implements IJobHistory{

	private LocalDateTime lastRun;
	private LocalDateTime nextRun;
	/**
	 * Set through setLastRunFinished and read back through getLastFinished.
	 */
	private LocalDateTime lastRunFinished;
	/**
	 * Stored as SQLServerJobResult but returned as IJobResult, so setResult accepts only the SQL
	 * Server type.
	 */
	private SQLServerJobResult result;
	/**
	 * A boxed Long, so it stays null until a duration is set.
	 */
	private Long executionDurationInMs;
	
	@Override
	public LocalDateTime getLastRun() {
		return lastRun;
	}

	public void setLastRun(LocalDateTime lastRun) {
		this.lastRun = lastRun;
	}

	@Override
	public LocalDateTime getNextRun() {
		return nextRun;
	}

	public void setNextRun(LocalDateTime nextRun) {
		this.nextRun = nextRun;
	}

	@Override
	public IJobResult getResult() {
		return result;
	}

	public void setResult(SQLServerJobResult result) {
		this.result = result;
	}

	@Override
	public LocalDateTime getLastFinished() {
		return lastRunFinished;
	}

	public void setLastRunFinished(LocalDateTime lastRunFinished) {
		this.lastRunFinished = lastRunFinished;
	}

	@Override
	public Long getExecutionDurationInMs() {
		return executionDurationInMs;
	}

	public void setExecutionDurationInMs(Long executionDurationInMs) {
		this.executionDurationInMs = executionDurationInMs;
	}

}
