/*
 * A job with an id, numbered steps, schedules, its owning server and an optional last run. Its
 * history is handed to a consumer instead of being returned.
 */
package com.torvirix.filerunner.view.jobs;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface IJob extends IJobObject {

	String getId();

	List<IJobStep> getSteps();

	List<IJobSchedule> getSchedules();

	IJobServer getJobServer();

	Optional<IJobHistory> getLastRun();

	// Call to get all the jobs' history
	void getJobHistory(Consumer<List<IJobHistory>> consumer);

}
