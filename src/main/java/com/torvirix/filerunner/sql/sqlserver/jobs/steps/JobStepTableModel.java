/*
 * Presents a list of job steps as table rows, with five columns whose indices are the constants
 * below. Reads and writes go through the row element cast to SQLServerJobStep, so every element in
 * the list must be that class for the casts to succeed.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.jobs.IJobStep;
import com.torvirix.filerunner.core.ListTableElementModel;

public class JobStepTableModel extends ListTableElementModel<IJobStep, String> {

	public static final int ID = 0;
	public static final int NAME = 1;
	public static final int COMMAND = 2;
	public static final int ON_SUCCESS = 3;
	public static final int ON_FAILURE = 4;

	@SuppressWarnings("boxing")
	@Override
	public Object getValueAt(int row, int column) {
		// A null row element yields an empty cell for every column.
		SQLServerJobStep step = (SQLServerJobStep) getValueAt(row);
		if (step == null) return null;

		switch (column) {
		case ID:
			return step.getNumber();
		case NAME:
			return step.getStepName();
		case COMMAND:
			return step.getCommand();
		case ON_SUCCESS:
			return step.getOnSuccess();
		case ON_FAILURE:
			return step.getOnFailure();
		default:
			return null;
		}
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		// Values are cast to the column's field type, String for name and command and StepAction
		// for the two actions, so an editor must supply those types.
		SQLServerJobStep s = (SQLServerJobStep) getValueAt(row);
		if (s == null) return;

		switch (column) {
		case NAME:
			s.setStepName((String) aValue);
			break;
		case COMMAND:
			s.setCommand((String) aValue);
			break;
		case ON_SUCCESS:
			s.setOnSuccess((StepAction) aValue);
			break;
		case ON_FAILURE:
			s.setOnFailure((StepAction) aValue);
			break;
		}
		return;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only column 0 (ID) is read-only; every other index reports editable, and setValueAt
		// quietly ignores columns it has no case for.
		if (column > 0) return true;
		return false;
	}

}
