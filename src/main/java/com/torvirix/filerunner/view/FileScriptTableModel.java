/*
 * Table model over a list property of files to run, in three columns where only the first, a check
 * box, can be edited. Every read goes through rows(), which fetches the property's current list,
 * so a list swapped in through setData or elsewhere shows up at once. The listener registered in
 * the constructor fires a full table change whenever the property notifies it. getTableColumnModel
 * builds columns whose model indexes match the positions in COLUMNS, which getValueAt also uses.
 */
package com.torvirix.filerunner.view;

import com.siggemannen.binding.IListProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.table.DefaultTableColumnModelExt;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * The files of file mode: a run checkbox, the file name and its path. Rows are read from the list
 * property on every call, so the table follows the model's object.
 */
public class FileScriptTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = { "Run", "File", "Path" };

    private final IListProperty<FileToRun> files;

    public FileScriptTableModel(IListProperty<FileToRun> files) {
        this.files = files;
        files.addListener(this::fireTableDataChanged);
    }

    /**
     * Replaces the files to run; the property fires the table change.
     */
    public void setData(List<FileToRun> data) {
        // Copies the list, so later edits to the caller's list don't reach the table without a
        // change event.
        files.setValue(new ArrayList<>(data));
    }

    public TableColumnModel getTableColumnModel() {
        DefaultTableColumnModelExt columnModel = new DefaultTableColumnModelExt();
        for (int i = 0; i < COLUMNS.length; i++) {
            // Model index i ties this column to case i of getValueAt; the identifier lets the
            // column be looked up by its name.
            TableColumnExt column = new TableColumnExt(i);
            column.setHeaderValue(COLUMNS[i]);
            column.setIdentifier(COLUMNS[i]);
            columnModel.addColumn(column);
        }
        return columnModel;
    }

    private List<FileToRun> rows() {
        List<FileToRun> value = files.getValue();
        // A property without a value reads as an empty table instead of failing.
        return value != null ? value : Collections.emptyList();
    }

    @Override
    public int getRowCount() {
        return rows().size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Boolean for column 0 makes the table draw and edit it as a check box.
        return column == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        FileToRun file = rows().get(row);
        switch (column) {
            case 0:
                return file.isChecked();
            case 1:
                return file.getFilename();
            // Column 2, and any other index, returns the path.
            default:
                return file.getPath();
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 0) {
            // Anything but Boolean.TRUE, null included, unchecks the file; only this cell is
            // repainted, since the row's other columns don't change.
            rows().get(row).setChecked(Boolean.TRUE.equals(value));
            fireTableCellUpdated(row, column);
        }
    }
}
