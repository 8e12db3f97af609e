package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.core.ListTableElementModel;
import com.torvirix.filerunner.view.jobs.IJobSchedule;

/**
 * Read-only rows of the schedule table in the job editor. Schedules are changed through the
 * schedule dialog and replaced row by row.
 */
public class JobScheduleModel extends ListTableElementModel<IJobSchedule, String> {

	public static final int ENABLED = 0;
	public static final int NAME = 1;
	public static final int DESCRIPTION = 2;

	@Override
	public Object getValueAt(int row, int column) {
		SQLServerSchedule schedule = (SQLServerSchedule) getValueAt(row);
		switch (column) {
		case ENABLED:
			return schedule.isEnabled();
		case NAME:
			return schedule.getScheduleName();
		case DESCRIPTION:
			return schedule.getScheduleString();
		default:
			return null;
		}
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == ENABLED ? Boolean.class : String.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
	}
}
