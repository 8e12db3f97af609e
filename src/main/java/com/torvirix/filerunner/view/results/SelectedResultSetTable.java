/*
 * Presents the selected rows and columns of a result-set table model as a table of its own,
 * mapping each local row and column index through the selection lists to the source model.
 * Per-column metadata is copied once at construction. Cell values, reference counting and closing
 * are passed on through function fields bound to the source. Those function fields and the column
 * formats are transient; reconstruct rebinds them to another table and reuses the stored selection
 * indexes.
 */
package com.torvirix.filerunner.view.results;

import com.siggemannen.functional.throwing.ThrowingRunnable;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public final class SelectedResultSetTable implements IResultSetTable {

    /**
     * Source-model row indexes of the selection; local row i maps to rows.get(i).
     */
    List<Integer> rows;
    /**
     * Source-model column indexes of the selection; local column j maps to cols.get(j).
     */
    List<Integer> cols;

    private transient BiFunction<Integer, Integer, Object> valueAt;
    private transient BiFunction<Integer, Integer, String> valueForDisplay;

    /**
     * These metadata lists run in parallel, are indexed by local column and are filled in cols
     * order.
     */
    List<Class<?>> columnClazz = new ArrayList<>();
    List<FieldType> columnTypes = new ArrayList<>();
    List<String> realNames = new ArrayList<>();
    List<String> types = new ArrayList<>();
    List<Integer> sizes = new ArrayList<>();

    private final String identifier;
    private transient List<DecimalFormat> formats = new ArrayList<>();
    private final List<Integer> scales = new ArrayList<>();

    private transient Runnable addRef;
    private transient Runnable release;
    private transient ThrowingRunnable close;

    /**
     * Metadata for each selected column is read from the model once, here.
     */
    SelectedResultSetTable(ResultSetTableModel model) {

        this.rows = ResultTableHandler.getSelectedRows(model);
        this.cols = ResultTableHandler.getSelectedColumns(model);

        valueAt = model::getValueAt;
        valueForDisplay = model::getValueForDisplay;

        for (int i = 0; i < cols.size(); i++) {
            Integer columnIndex = cols.get(i);
            columnClazz.add(model.getColumnClass(columnIndex));
            realNames.add(model.getColumnName(columnIndex));
            columnTypes.add(model.getFieldType(columnIndex));
            scales.add(model.getScale(columnIndex));
            formats.add(model.getFormatForColumn(columnIndex));
            types.add(model.getColumnType(columnIndex));
            sizes.add(model.getSize(columnIndex));
        }

        this.identifier = model.getIdentifier();

        // These method references are bound to this model instance, so AddRef, Release and close
        // act on the source table.
        addRef = model::AddRef;
        release = model::Release;
        close = model::close;

    }

    /**
     * Rebinds cell access, reference counting, closing and formats to rs, using the stored source
     * column indexes, so rs must keep the columns where the original source had them. Names,
     * types, scales and sizes are not refreshed.
     */
    public void reconstruct(IResultSetTable rs) {
        valueAt = rs::getValueAt;
        valueForDisplay = rs::getValueForDisplay;
        addRef = rs::AddRef;
        release = rs::Release;
        close = rs::close;
        formats = new ArrayList<>();
        for (Integer columnIndex : cols) {
            formats.add(rs.getFormatForColumn(columnIndex));
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return realNames.get(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return cols.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnClazz.get(columnIndex);
    }

    @Override
    public FieldType getFieldType(int column) {
        return columnTypes.get(column);

    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public Integer getScale(int column) {
        return scales.get(column);
    }

    @Override
    public DecimalFormat getFormatForColumn(int column) {
        return formats.get(column);
    }

    @Override
    public IResultSetTable getSelectedSnapshot() {
        // This is already a selection, so it returns itself rather than taking a new snapshot.
        return this;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // With rows [4, 9] and cols [2], getValueAt(1, 0) reads source cell (9, 2).
        return valueAt.apply(rows.get(row), cols.get(column));
    }

    @Override
    public String getValueForDisplay(int row, int column) {
        return valueForDisplay.apply(rows.get(row), cols.get(column));
    }

    @Override
    public void close() throws IOException {
        // A null delegate makes close, AddRef and Release do nothing.
        if (close != null) {
            close.run();
        }

    }

    @Override
    public void AddRef() {
        if (addRef != null) {
            addRef.run();
        }
    }

    @Override
    public void Release() {
        if (release != null) {
            release.run();
        }
    }

    @Override
    public String getColumnType(int column)
    {
        return types.get(column);
    }

    @Override
    public int getSize(int column) {
        return sizes.get(column);
    }
}
