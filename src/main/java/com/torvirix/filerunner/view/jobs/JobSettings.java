package com.torvirix.filerunner.view.jobs;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the job manager, kept in db/jobs.json.
 */
public class JobSettings {

	private List<JobSetting> jobSettings = new ArrayList<>();
	/**
	 * Milliseconds between refreshes of servers without a rate of their own; 0 or less means the
	 * default.
	 */
	private int refreshRate;
	private boolean toggleEditPane;

	public List<JobSetting> getJobSettings() {
		return jobSettings;
	}

	public int getRefreshRate() {
		return refreshRate;
	}

	public boolean isToggleEditPane() {
		return toggleEditPane;
	}

	public void setToggleEditPane(boolean toggleEditPane) {
		this.toggleEditPane = toggleEditPane;
	}
}
