/*
 * Wraps a result table so it can be listed in a combo box, labelled by its row count and column
 * names.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.view.core.ILabel;
import com.torvirix.filerunner.view.results.IResultSetTable;

public class GraphResult implements ILabel {
	private final IResultSetTable rstm;

	public GraphResult(IResultSetTable rstm) {
		this.rstm = rstm;
	}

	public IResultSetTable getResultSet() {
		return rstm;
	}

	@Override
	public String getLabel() {
		return getModelDescription(rstm);
	}

	/**
	 * Example: 3 rows with columns id and name give "Rows: 3, Columns: id, name"; the check leaves
	 * out the comma after the last column.
	 */
	private String getModelDescription(IResultSetTable model) {
		StringBuilder sb = new StringBuilder();
		sb.append("Rows: ").append(model.getRowCount());
		sb.append(", Columns: ");
		for (int col = 0; col < model.getColumnCount(); col++) {
			sb.append(model.getColumnName(col));
			if (col < model.getColumnCount() - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

}
