/*
 * Read side of a result grid: size, column names and types, raw and display values, number formats
 * and a snapshot, plus AddRef, Release and close. Tables stay read-only unless they override
 * isCellEditable and setValueAt.
 */
package com.torvirix.filerunner.view.results;

import java.io.Closeable;
import java.io.Serializable;
import java.sql.ResultSet;
import java.text.DecimalFormat;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public interface IResultSetTable extends Serializable, Closeable {
    Class<?> getColumnClass(int i);

    String getIdentifier();

    int getColumnCount();

    int getRowCount();

    String getColumnName(int column);

    String getColumnType(int column);

    String getValueForDisplay(int row, int col);

    /**
     * Unless overridden, the abbreviated text is the full display text.
     */
    default String getAbbreviatedValueForDisplay(int row, int col) {
        return getValueForDisplay(row, col);
    }

    Object getValueAt(int row, int col);

    FieldType getFieldType(int column);

    Integer getScale(int col);

    int getSize(int col);

    DecimalFormat getFormatForColumn(int i);

    IResultSetTable getSelectedSnapshot();

    void AddRef();

    void Release();

    default boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    default void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }

    default ResultSet toResultSet() {
        return new ResultSetFromTableModel(this);
    }

    /**
     * Each call builds a new Swing TableModel adapter that forwards reads and edits to this table.
     */
    default TableModel getTableModel() {
        return new TableModel() {
            @Override
            public int getRowCount() {
                return IResultSetTable.this.getRowCount();
            }

            @Override
            public int getColumnCount() {
                return IResultSetTable.this.getColumnCount();
            }

            @Override
            public String getColumnName(int columnIndex) {
                return IResultSetTable.this.getColumnName(columnIndex);
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return IResultSetTable.this.getColumnClass(columnIndex);
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return IResultSetTable.this.isCellEditable(rowIndex, columnIndex);
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                return IResultSetTable.this.getValueAt(rowIndex, columnIndex);
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                IResultSetTable.this.setValueAt(aValue, rowIndex, columnIndex);
            }

            // Listener calls do nothing, so no listener added through this adapter is ever told of
            // changes.
            @Override
            public void addTableModelListener(TableModelListener l) {

            }

            @Override
            public void removeTableModelListener(TableModelListener l) {

            }
        };
    }
}
