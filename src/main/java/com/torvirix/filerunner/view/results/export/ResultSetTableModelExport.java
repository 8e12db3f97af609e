package com.torvirix.filerunner.view.results.export;

import com.torvirix.filerunner.view.results.IResultSetTable;

/**
 * One row of the export chooser: a result set and whether it is to be exported. Every result set
 * starts checked.
 */
public class ResultSetTableModelExport {
	private final IResultSetTable model;
	private boolean checked = true;

	public ResultSetTableModelExport(final IResultSetTable model) {
		this.model = model;
	}

	public IResultSetTable getModel() {
		return model;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(final boolean checked) {
		this.checked = checked;
	}
}
