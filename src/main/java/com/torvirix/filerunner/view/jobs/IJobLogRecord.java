/*
 * A log entry tied to a server and a job. It adds step details, a duration, a result type and
 * nested detail records.
 */
package com.torvirix.filerunner.view.jobs;

import java.util.List;

public interface IJobLogRecord extends ILogRecord<IJobServer, IJob> {

	Integer getStepId();

	String getStepName();

	Long getDurationInMs();

	JobResultType getJobResult();

	List<IJobLogRecord> getDetails();

}
