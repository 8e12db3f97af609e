package com.torvirix.filerunner.imports.core;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Header of an import preview column: the column name with a check box showing whether the column
 * is imported. Clicking the header toggles the selection (ImportTablePreview.setModelData).
 */
@SuppressWarnings("serial")
public class HeaderRenderer extends JCheckBox implements TableCellRenderer {

    private final ColumnSelected columnSelected;

    public HeaderRenderer(ColumnSelected columnSelected) {
        this.columnSelected = columnSelected;
        setHorizontalAlignment(SwingConstants.LEFT);
        setBorderPainted(true);
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // ColumnSelected counts model columns from 1, while the header passes the view column.
        int modelColumn = table != null && column >= 0 ? table.convertColumnIndexToModel(column) : column;
        setSelected(modelColumn >= 0 && columnSelected.isSelected(modelColumn + 1));
        setText(value == null ? "" : value.toString());
        JTableHeader header = table != null ? table.getTableHeader() : null;
        if (header != null) {
            setFont(header.getFont());
            setForeground(header.getForeground());
            setBackground(header.getBackground());
        }
        return this;
    }
}
