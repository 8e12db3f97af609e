package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.jobs.IJobResult;
import com.torvirix.filerunner.view.jobs.JobResultType;

/**
 * Outcome of a job's last run with the message msdb logged for it, empty when there is none.
 */
public class SQLServerJobResult implements IJobResult {

	private JobResultType result;
	private String message;

	@Override
	public JobResultType getResult() {
		return result;
	}

	public void setResult(JobResultType result) {
		this.result = result;
	}

	@Override
	public String getResultMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
