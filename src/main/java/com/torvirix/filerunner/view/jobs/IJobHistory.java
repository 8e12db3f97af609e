package com.torvirix.filerunner.view.jobs;

import java.time.LocalDateTime;

/**
 * One run of a job: its start, finish, duration in milliseconds, next scheduled run and result.
 */
public interface IJobHistory {

	LocalDateTime getLastRun();

	LocalDateTime getLastFinished();

	Long getExecutionDurationInMs();

	LocalDateTime getNextRun();

	IJobResult getResult();
}
