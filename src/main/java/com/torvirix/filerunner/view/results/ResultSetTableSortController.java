/*
 * Sorts a result-set table model with a merge-sort row sorter, which reaches the model through an
 * inner wrapper that reads the current tableModel field. Around each sort and each change of sort
 * keys, the model is given the active keys. It is then reset to an empty list in a finally block,
 * so the model sees the keys only while the sort runs, even when sorting throws.
 */
package com.torvirix.filerunner.view.results;

import java.util.Collections;
import java.util.List;

import javax.swing.DefaultRowSorter;
import javax.swing.RowSorter;

public class ResultSetTableSortController extends MergeSortController<ResultSetTableModel> {

    private ResultSetTableModel tableModel;

    /**
     * Reads tableModel on every call instead of keeping its own reference, so a later setModel
     * takes effect; a null model reports zero rows and columns.
     */
    private class TableRowSorterModelWrapper extends DefaultRowSorter.ModelWrapper<ResultSetTableModel, Integer> {

        @Override
        public ResultSetTableModel getModel() {
            return tableModel;
        }

        @Override
        public int getColumnCount() {
            return tableModel == null ? 0 : tableModel.getColumnCount();

        }

        @Override
        public int getRowCount() {
            return tableModel == null ? 0 : tableModel.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return tableModel.getValueAt(row, column);
        }

        @Override
        public String getStringValueAt(int row, int column) {
            // Turns the raw cell value into text with the sorter's string value provider for that
            // cell.
            return getStringValueProvider().getStringValue(row, column).getString(getValueAt(row, column));
        }

        @Override
        public Integer getIdentifier(int index) {
            // Column identifiers are simply the column indexes.
            return index;
        }
    }

    public ResultSetTableSortController(ResultSetTableModel model) {
        super(false);
        setModel(model);

    }

    @Override
    public void setModel(ResultSetTableModel model) {

        this.tableModel = model;
        if (model != null) {
            // The row count is cached only for a non-null model; with null the previous cached
            // count stays.
            this.cachedModelRowCount = model.getRowCount();
        }
        // A fresh wrapper is installed on every call, even when the model is null.
        setModelWrapper(new TableRowSorterModelWrapper());
    }

    @Override
    public void setSortKeys(List<? extends RowSorter.SortKey> sortKeys) {
        tableModel.setSorting(sortKeys);
        try {
            super.setSortKeys(sortKeys);
        } finally {
            tableModel.setSorting(Collections.EMPTY_LIST);
        }
    }

    @Override
    public void sort() {
        tableModel.setSorting(getSortKeys());
        try {
            super.sort();
        } finally {
            tableModel.setSorting(Collections.EMPTY_LIST);
        }
    }

}
