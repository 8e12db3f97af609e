package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.activity.ObjectMonitor;

/**
 * How one job server is watched in the job manager, kept in db/jobs.json by the server's id.
 */
public class JobSetting {

	private String id;
	private boolean enabled;
	/**
	 * Seconds between refreshes of this server, or null for the job manager's rate.
	 */
	private Integer refreshRate;

	public static JobSetting fromMonitorObject(ObjectMonitor<IJobServer> monitor) {
		JobSetting setting = new JobSetting();
		setting.id = monitor.getObject().getId();
		setting.enabled = monitor.isMonitor();
		setting.refreshRate = monitor.getRefreshRate();
		return setting;
	}

	public String getId() {
		return id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Integer getRefreshRate() {
		return refreshRate;
	}
}
