/*
 * Draws each cell through the base renderer and then marks its edit state from the editable model.
 * An empty editable cell in a column not known to be nullable gets a red border. A cell that
 * cannot be edited gets the inactive font, and the header background while unselected.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.filerunner.view.editors.FontUtils;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;

public class ResultSetEditableTableRenderer extends ResultSetTableRenderer {

	private final EditableResultSetTableModel editableModel;
	
	public ResultSetEditableTableRenderer(EditableResultSetTableModel model) {
		super(model);
		this.editableModel = model;
	}

	@Override
	public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		JLabel jl = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		//Convert to model.
		int modelColumn = table.convertColumnIndexToModel(column);

		if (modelColumn >= 0) {
			// A negative view row is not converted and stays -1 when passed to isCellEditable.
			int modelRow = row >= 0 ? table.convertRowIndexToModel(row) : -1;

			//modelColumn is the model column.
			Boolean nullable = this.editableModel.isNullable(modelColumn);

			// A null answer from isNullable counts as not nullable, so a column of unknown
			// nullability still gets the red border.
			if (nullable == null || nullable == false) {
				if (this.editableModel.isCellEditable(modelRow, modelColumn) == true && value == null) {
					jl.setBorder(BorderFactory.createLineBorder(Color.RED));
				}
			}

			if (this.editableModel.isCellEditable(modelRow, modelColumn) == false) {
				jl.setFont(FontUtils.getInactiveFont(jl));
				
				if(isSelected == false) {
					jl.setBackground(table.getTableHeader().getBackground());
				}
			}
		}
		
		return jl;
	}
}
