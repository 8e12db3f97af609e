/*
 * Shows a cell value as text, using a plain string as it is and summing up a result-set table as
 * its row count and column names on one line. The base renderer prepares the label first, and this
 * class only replaces its text.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.filerunner.view.core.VTableCellRenderer;

import javax.swing.JLabel;
import javax.swing.JTable;

public class ResultSetTableModelRenderer extends VTableCellRenderer {


    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel jl = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof String) {
            jl.setText((String) value);
        } else {
            // Any value that is not a String is cast to IResultSetTable, so the cell's value must
            // be either a string or a table.
            IResultSetTable rs = (IResultSetTable) value;
            jl.setText(getModelDescription(rs));
        }
        return jl;
    }

    /**
     * For 3 rows with columns id and name this yields "Rows: 3, Columns: id, name"; with no
     * columns the text ends right after "Columns: ".
     */
    private String getModelDescription(IResultSetTable model) {
        StringBuilder sb=new StringBuilder();
        sb.append("Rows: ").append(model.getRowCount());
        sb.append(", Columns: ");
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (i>0) {
             sb.append(", ");   
            }
            sb.append(model.getColumnName(i));
        }
        return sb.toString();
    }
}
