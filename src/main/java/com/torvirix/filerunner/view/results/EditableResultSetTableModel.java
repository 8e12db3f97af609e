/*
 * Shows a JDBC result set as a table and writes cell edits back through the result set's update
 * methods, with one trailing empty row for inserting records. Edits are also cached per row and
 * column in changedValues, and getValueAt reads that cache before the loaded data, so the grid
 * shows new values without re-reading the database. setValueAt positions the kept ResultSet cursor
 * and calls the update method that matches the column's FieldType. It then either updates the row
 * or, on the add row, inserts it once every non-nullable editable column has a value.
 */
package com.torvirix.filerunner.view.results;

import com.microsoft.sqlserver.jdbc.SQLServerResultSet;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.view.core.AdvancedStringEditor;
import com.torvirix.filerunner.view.editors.NumericEditor;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

import microsoft.sql.DateTimeOffset;

import org.jdesktop.swingx.table.DatePickerCellEditor;

public class EditableResultSetTableModel extends ResultSetTableModel {

    private ResultSet rs;
    /**
     * Edits keyed by row, then column; a column mapped to this model itself marks a value set to
     * null, since a plain null from Map.get cannot be told apart from no edit.
     */
    private final Map<Integer, Map<Integer, Object>> changedValues = new HashMap<>();
    private final Map<Integer, Boolean> nullable = new HashMap<>();
    private final Set<Integer> uneditableColumns = new HashSet<>();
    private final boolean useAddRow;
    private final boolean deletable;
    /**
     * Number of rows loaded from the result set; rows at or above this index have no loaded data
     * and show only cached edits.
     */
    private final int newRowIndex;
    /**
     * Index of the current empty add row; it grows by one with each insert.
     */
    private int maxRowIndex;

    public EditableResultSetTableModel(ResultSet rs, SQLOptions sqlOptions) throws SQLException {
        // The default row consumer ignores every value it receives.
        this(rs, sqlOptions, l -> {
        });
    }

    public EditableResultSetTableModel(ResultSet rs, SQLOptions sqlOptions, Consumer<Long> rowConsumer) throws SQLException {
        super(rs, sqlOptions);
        process(rs, sqlOptions, rowConsumer);
        useAddRow = true;
        deletable = false;


        ResultSetMetaData meta = rs.getMetaData();
        ResultSetEditableTableRenderer rr = new ResultSetEditableTableRenderer(this);

        for (int column = 0; column < getColumnCount(); column++) {
            // Metadata columns are 1-based while table columns are 0-based, hence column + 1 here
            // and in setValueAt.
            if (meta.isAutoIncrement(column + 1) || meta.isReadOnly(column + 1)) {
                uneditableColumns.add(column);
            }

            int nullable = meta.isNullable(column + 1);
            // columnNoNulls gives FALSE, columnNullable gives TRUE, and any other answer gives
            // null, which the insert check treats as not required.
            Boolean nullableColumn = nullable == ResultSetMetaData.columnNoNulls ? Boolean.FALSE : nullable == ResultSetMetaData.columnNullable ? Boolean.TRUE : null;
            this.nullable.put(column, nullableColumn);



            TableColumn tc = getTableColumnModel().getColumn(column);
            tc.setCellRenderer(rr);

            FieldType fieldType = getFieldType(column);
            // The editor chosen here must yield the type setValueAt casts to for the same
            // FieldType, such as a Number for SQLINTEGER and a Date for SQLDATE.
            switch (fieldType) {
                case SQLINTEGER, SQLFLOAT, SQLLONG, SQLBOOLEAN -> {
                    tc.setCellEditor(new NumericEditor((ResultSetTableRenderer) tc.getCellRenderer(), fieldType));
                }
                case SQLDATE -> {
                    tc.setCellEditor(new DatePickerCellEditor());
                }
                case SQLDATEWITHZONE -> {
                    tc.setCellEditor(new DatePickerCellEditor());
                }
                case SQLSTRING, SQLXMLSTRING -> {
                    tc.setCellEditor(new AdvancedStringEditor(nullableColumn == null || nullableColumn, rr));
                }
                // Kinds with no editor, such as the geometry kinds, are made read-only.
                default -> uneditableColumns.add(column);
            }

        }
        // The add row sits just past the loaded data: with 10 loaded rows, rows 0 to 9 are data,
        // row 10 is the add row and getRowCount returns 11.
        maxRowIndex = newRowIndex = DATA.get(0).getRowCount();
    }

    @Override
    public Object getValueAt(int row, int column) {
        Map<Integer, Object> map = changedValues.get(row);
        if (map != null) {
            Object ox = map.get(column);
            // The null marker is turned back into null; any other cached value takes precedence
            // over the loaded data.
            if (ox == this) {
                return null;
            }
            if (ox != null) {
                return ox;
            }
        }
        // Inserted rows and the add row have no loaded data, so their uncached cells show as
        // empty.
        if (row >= newRowIndex) {
            return null;
        }
        return super.getValueAt(row, column);

    }

    public boolean isAddRow(int rowIndex) {
        if (useAddRow && rowIndex == maxRowIndex) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Editability depends only on the column, so every row, the add row included, follows the
        // same set.
        return !uneditableColumns.contains(column);
    }

    @Override
    protected void postProcessResultSet(ResultSet rs) throws SQLException {
        this.rs = rs;
    }

    /**
     * The add row is ready unless a column known to be non-nullable and editable is still unset or
     * null; unknown-nullability and read-only columns never block it. It reads the cache entry for
     * maxRowIndex, which setValueAt has filled just before.
     */
    private boolean isNewRowReady() {


        for (int i = 0; i < getColumnCount(); i++) {
            Object o = changedValues.get(maxRowIndex).get(i);
            if (o == null || o == this) {
                Boolean b = nullable.getOrDefault(i, null);
                if (b != null && !b && isCellEditable(maxRowIndex, i)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The old add row becomes a data row shown from the cache, and the next index becomes the new
     * empty add row.
     */
    private void addNewRow(int row, int column) {
        maxRowIndex++;
        fireTableRowsInserted(maxRowIndex, maxRowIndex);
        fireTableCellUpdated(row, column);
    }

    @Override
    public int getRowCount() {
        return maxRowIndex + 1;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {

        try {
            boolean insertRow = false;
            boolean changedValue = false;

            // Writes to the add row go to the result set's insert row; other rows move the cursor
            // onto that row first.
            if (isAddRow(row)) {
                insertRow = true;
                rs.moveToInsertRow();
            } else {

                // ResultSet rows are 1-based, so first() lands on table row 0 and relative(row)
                // steps on from it: for row 3 the cursor moves from 1 to 4, which is table row 3.
                rs.first();
                if (row != 0) {
                    rs.relative(row);
                }
            }

            int sqlColumnIndex = column + 1;

            // A null edit is cached as the marker, written as SQL NULL and always counts as a
            // change, even if the cell was already null.
            if (aValue == null) {
                changedValues.computeIfAbsent(row, e -> new HashMap<>()).put(column, this);
                rs.updateObject(sqlColumnIndex, null);
                changedValue = true;
            } else {
                // The old value is read before the cache is overwritten, so repeating the same
                // value skips the database update; the cache is still written.
                Object prevValue = getValueAt(row, column);
                switch (getFieldType(column)) {
                    case SQLINTEGER -> {
                        int i = ((Number) aValue).intValue();
                        changedValues.computeIfAbsent(row, e -> new HashMap<>()).put(column, i);
                        if (!Objects.equals(prevValue, i)) {
                            rs.updateInt(sqlColumnIndex, i);
                            changedValue = true;
                        }
                    }
                    case SQLFLOAT -> {
                        double i = ((Number) aValue).doubleValue();
                        changedValues.computeIfAbsent(row, e -> new HashMap<>()).put(column, i);
                        if (!Objects.equals(prevValue, i)) {
                            rs.updateDouble(sqlColumnIndex, i);
                            changedValue = true;
                        }
                    }
                    case SQLDATE -> {
                        Timestamp x = new Timestamp(((Date) aValue).getTime());
                        changedValues.computeIfAbsent(row, e -> new HashMap<>()).put(column, x);
                        if (!Objects.equals(prevValue, x)) {
                            rs.updateTimestamp(sqlColumnIndex, x);
                            changedValue = true;
                        }
                    }
                    case SQLSTRING, SQLXMLSTRING -> {
                        changedValues.computeIfAbsent(row, e -> new HashMap<>()).put(column, aValue);
                        if (!Objects.equals(prevValue, aValue)) {
                            rs.updateString(sqlColumnIndex, (String) aValue);
                            changedValue = true;
                        }
                    }
                    case SQLDATEWITHZONE -> {
                        // A plain Date gets the local zone's offset, which TimeZone gives in
                        // milliseconds and is divided by 60000 into minutes: 3600000 ms becomes
                        // 60.
                        DateTimeOffset x = aValue instanceof DateTimeOffset ? (DateTimeOffset) aValue
                                : DateTimeOffset.valueOf(new Timestamp(((Date) aValue).getTime()),
                                        TimeZone.getDefault().getOffset(((Date) aValue).getTime()) / 60000);
                        changedValues.computeIfAbsent(row, e -> new HashMap<>()).put(column, x);
                        if (!Objects.equals(prevValue, x)) {
                            ((SQLServerResultSet) rs).updateDateTimeOffset(sqlColumnIndex, x);
                            changedValue = true;
                        }
                    }
                    case SQLLONG -> {
                        long i = ((Number) aValue).longValue();
                        changedValues.computeIfAbsent(row, e -> new HashMap<>()).put(column, i);
                        if (!Objects.equals(prevValue, i)) {
                            rs.updateLong(sqlColumnIndex, i);
                            changedValue = true;
                        }
                    }
                    case SQLBOOLEAN -> {
                        int i = ((Number) aValue).intValue();
                        changedValues.computeIfAbsent(row, e -> new HashMap<>()).put(column, i);
                        if (!Objects.equals(prevValue, i)) {
                            // The cache holds the number, and only 1 is written as true.
                            rs.updateBoolean(sqlColumnIndex, i == 1);
                            changedValue = true;
                        }
                    }
                    default -> throw new RuntimeException("Unsupported set");
                }
            }
            // An existing row is written back at once, while the add row is inserted only when
            // ready; until then its values live in the cache.
            if (changedValue) {
                if (!insertRow) {
                    rs.updateRow();
                } else {
                    if (isNewRowReady()) {
                        try {
                            rs.insertRow();
                            addNewRow(row, column);
                        } catch (Exception ex) {
                            // A failed insert leaves maxRowIndex unchanged, so the same add row
                            // stays in place.
                            JOptionPane.showMessageDialog(null, new StringBuilder("Couldn't add row to database due to following error:").append(ex.getMessage()).toString(), "Error while adding data", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                fireTableCellUpdated(row, column);
            }
        } catch (Exception ex) {
            // Any failure, including a value of the wrong type for the column's cast, is shown in
            // a dialog and printed instead of reaching the table.
            JOptionPane.showMessageDialog(null, new StringBuilder("Error setting field for row: ").append(row).append(", col: ").append(column).append(", rs: ").append(ex.getMessage()).toString());
            ex.printStackTrace();
        }

    }

    @Override
    public void close() throws IOException {
        super.close();
        try {
            // Closing the model also closes the result set used for updates; a SQLException from
            // that close is ignored.
            rs.close();
        } catch (SQLException throwables) {
        }

    }

}
