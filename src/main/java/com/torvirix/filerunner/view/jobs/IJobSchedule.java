/*
 * A schedule for a job, with a display string and its next and last run times.
 */
package com.torvirix.filerunner.view.jobs;

import java.time.LocalDateTime;

public interface IJobSchedule extends IJobObject {

	String getScheduleString();

	LocalDateTime getNextRun();

	LocalDateTime getLastRun();
}
