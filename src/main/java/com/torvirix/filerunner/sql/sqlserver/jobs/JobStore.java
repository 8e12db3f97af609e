/*
 * Holds the list of stored job-server entries. getJobs returns the live list, and setJobs replaces
 * the reference outright.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import java.util.ArrayList;
import java.util.List;

public class JobStore {
	
	private List<SQLJobServerStorage> jobs = new ArrayList<>();

	public List<SQLJobServerStorage> getJobs() {
		return jobs;
	}

	public void setJobs(List<SQLJobServerStorage> jobs) {
		this.jobs = jobs;
	}

}
