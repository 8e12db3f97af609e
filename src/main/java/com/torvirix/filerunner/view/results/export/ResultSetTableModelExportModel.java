/*
 * Table model listing result sets for export, with one checkbox column and one column that renders
 * the result set. Rows are bound beans read through an IListProperty. Only the checkbox can be
 * edited.
 */
package com.torvirix.filerunner.view.results.export;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.ResultSetTableModelRenderer;
import com.siggemannen.binding.ABeanTableModel;
import com.siggemannen.binding.IListProperty;
import com.siggemannen.core.Tuple;

import java.util.Arrays;

public class ResultSetTableModelExportModel extends ABeanTableModel<ResultSetTableModelExport> {
	public ResultSetTableModelExportModel(final IListProperty<ResultSetTableModelExport> objects) {
		// Each tuple pairs a column header with the bean property it reads, so "checked" and
		// "model" must match property names of ResultSetTableModelExport.
		super(objects, Arrays.asList(Tuple.of("Export", "checked"), Tuple.of("Results", "model")));

		// The minimum width keeps the checkbox column at 70 pixels or wider.
		tableColumnModel.getColumn(0).setPreferredWidth(70);
		tableColumnModel.getColumn(0).setMinWidth(70);
		tableColumnModel.getColumn(1).setPreferredWidth(300);
		tableColumnModel.getColumn(1).setCellRenderer(new ResultSetTableModelRenderer());
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		if (columnIndex == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		switch (columnIndex) {
		case 0:
			// JTable uses its default checkbox renderer and editor for Boolean columns, which
			// gives column 0 a tickable box.
			return Boolean.class;
		case 1:
			return IResultSetTable.class;
		}

		// Any index other than 0 or 1 falls through to this exception.
		throw new IndexOutOfBoundsException("Index " + columnIndex + " is out of bound");
	}
}
