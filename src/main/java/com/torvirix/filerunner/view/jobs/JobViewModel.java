package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.core.ListTableElementModel;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Read-only rows of the job manager, one job each. The job name column holds the label (the
 * renderer looks the job up itself), and any column past the last one holds the job, which the
 * text filter reads.
 */
public class JobViewModel extends ListTableElementModel<IJob, String> {

	/**
	 * Sentinels for a date a job doesn't have, so it sorts at one end rather than among the real
	 * dates; the renderers compare by reference and show them empty.
	 */
	public static final LocalDateTime DUMMY_DATE = LocalDateTime.MIN;
	public static final LocalDateTime DUMMY_DATE_MAX = LocalDateTime.MAX;

	static final int SERVER = 0;
	static final int JOB = 1;
	static final int STARTED = 2;
	static final int FINISHED = 3;
	static final int DURATION = 4;
	static final int LAST_RESULT = 5;
	static final int NEXT_RUN = 6;

	@Override
	public Object getValueAt(int row, int column) {
		IJob job = getValueAt(row);
		Optional<IJobHistory> lastRun = job.getLastRun();
		switch (column) {
		case SERVER:
			return job.getJobServer();
		case JOB:
			return job.getLabel();
		case STARTED:
			return lastRun.map(IJobHistory::getLastRun).orElse(DUMMY_DATE);
		case FINISHED:
			return lastRun.map(IJobHistory::getLastFinished).orElse(DUMMY_DATE);
		case DURATION:
			return lastRun.map(IJobHistory::getExecutionDurationInMs).orElse(null);
		case LAST_RESULT:
			return lastRun.map(IJobHistory::getResult).orElse(null);
		case NEXT_RUN:
			// A job without a next run sorts after all planned ones.
			return lastRun.map(IJobHistory::getNextRun).orElse(DUMMY_DATE_MAX);
		default:
			return job;
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
	}
}
