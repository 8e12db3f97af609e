/*
 * Shows no controls; binding only makes sure that a non-null schedule's recurring part has a
 * DailySchedule, adding an empty one when it is missing, and ignores null.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.DailySchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.IScheduleBinder;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;

import javax.swing.JPanel;

public class DailySchedulePanel extends JPanel implements IScheduleBinder {

	@Override
	public void bind(SQLServerSchedule initial) {
		if (initial != null) {
			if (initial.getRecurringSchedule().getDailySchedule() == null)
				initial.getRecurringSchedule().setDailySchedule(new DailySchedule());
		}
	}
}
