/*
 * Represents one job log entry: the server, the job, the time, the message, the step and the
 * outcome. Child records can be nested in details. Every field is filled through a setter, and
 * most are read back through IJobLogRecord getters, some of them under different names.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.filerunner.view.jobs.IJob;
import com.torvirix.filerunner.view.jobs.IJobLogRecord;
import com.torvirix.filerunner.view.jobs.IJobServer;
import com.torvirix.filerunner.view.jobs.JobResultType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class SQLServerJobLog implements IJobLogRecord{

	private IJobServer server;
	/**
	 * Typed as SQLServerJob on the setter but returned as IJob through getObject.
	 */
	private SQLServerJob object;
	private LocalDateTime logDate;
	private String message;
	/**
	 * Child log records. setDetails replaces the list reference, so later edits to the passed list
	 * show up here.
	 */
	private List<IJobLogRecord> details = new ArrayList<>();
	/**
	 * A boxed Integer, so an entry without a step keeps null. In contrast, instanceId is a
	 * primitive and defaults to 0.
	 */
	private Integer stepId;
	private int instanceId;
	private String stepName;
	/**
	 * Written by setDuration and read through getDurationInMs.
	 */
	private Long duration;
	/**
	 * Written by setResult and read through getJobResult.
	 */
	private JobResultType result;
	
	@Override
	public IJobServer getServer() {
		return server;
	}
	
	public void setServer(final IJobServer server) {
		this.server = server;
	}
	
	@Override
	public IJob getObject() {
		return object;
	}
	
	public void setObject(SQLServerJob object) {
		this.object = object;
	}
	
	@Override
	public LocalDateTime getLogDate() {
		return logDate;
	}
	
	public void setLogDate(LocalDateTime logDate) {
		this.logDate = logDate;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
	public void setMessage(final String message) {
		this.message = message;
	}
	
	@Override
	public List<IJobLogRecord> getDetails() {
		return details;
	}
	
	public void setDetails(List<IJobLogRecord> details) {
		this.details = details;
	}
	
	@Override
	public Integer getStepId() {
		return stepId;
	}
	
	public void setStepId(final Integer stepId) {
		this.stepId = stepId;
	}
	
	@Override
	public Long getDurationInMs() {
		return duration;
	}
	
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	
	@Override
	public JobResultType getJobResult() {
		return result;
	}
	
	public void setResult(JobResultType result) {
		this.result = result;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}

	@Override
	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	

}
