package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.core.ListTableElementModel;
import com.torvirix.filerunner.view.activity.ObjectMonitor;

/**
 * Rows of the job server editor: whether each server is watched, its name and its own refresh
 * rate in seconds (empty for the job manager's rate).
 */
public class JobServerEditModel extends ListTableElementModel<ObjectMonitor<IJobServer>, String> {

	static final int MONITOR = 0;
	static final int NAME = 1;
	static final int REFRESH_RATE = 2;

	@Override
	public Object getValueAt(int row, int column) {
		ObjectMonitor<IJobServer> monitor = getValueAt(row);
		switch (column) {
		case MONITOR:
			return monitor.isMonitor();
		case NAME:
			return monitor.getObject().getLabel();
		case REFRESH_RATE:
			return monitor.getRefreshRate();
		default:
			return null;
		}
	}

	@Override
	public Class<?> getColumnClass(int column) {
		if (column == MONITOR) {
			return Boolean.class;
		} else if (column == REFRESH_RATE) {
			return Integer.class;
		}
		return String.class;
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		ObjectMonitor<IJobServer> monitor = getValueAt(row);
		if (column == MONITOR) {
			monitor.setMonitor((Boolean) aValue);
		} else if (column == REFRESH_RATE) {
			monitor.setRefreshRate((Integer) aValue);
		}
		fireTableCellUpdated(row, column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == MONITOR || column == REFRESH_RATE;
	}

	/**
	 * Removes the row holding this monitor, if there is one.
	 */
	public void removeRow(ObjectMonitor<IJobServer> monitor) {
		int row = dataVector.indexOf(monitor);
		if (row >= 0) {
			removeRow(row);
		}
	}
}
