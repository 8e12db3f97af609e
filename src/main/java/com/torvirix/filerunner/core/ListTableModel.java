package com.torvirix.filerunner.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * This class implements a table model that uses a List of Lists to store the cell value objects.
 */
public class ListTableModel<E, C> extends AbstractTableModel implements Serializable {
    /**
     * The List of Lists of values that is used to store the cell values of the table.
     */
    protected List<List<E>> dataVector;

    /**
     * The List of column identifiers.
     */
    protected List<C> columnIdentifiers;

    /**
     * Constructs a default <code>ListTableModel</code> which is a table of zero columns and zero rows.
     */
    public ListTableModel() {
        // Both lists start empty and non-null. No event is needed because no listener exists yet.
        this(new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Constructs a ListTableModel with no rows and the given columns.
     *
     * @param columnNames
     *            list containing the names of the new columns; if this is <code>null</code> then the model has no columns
     */
    public ListTableModel(List<C> columnNames) {
        // A null column list becomes an empty one through setDataVector.
        setDataVector(new ArrayList<>(), columnNames);
    }

    /**
     * Constructs a ListTableModel that uses the given lists as its rows and columns.
     *
     * @param rows
     *            the data of the table
     * @param columns
     *            the column identifiers
     */
    @SuppressWarnings("unchecked")
    public ListTableModel(List<List<E>> rows, List<C> columns) {
        // The lists are kept by reference, not copied. Nulls are not replaced here, and outside
        // changes fire no event.
        dataVector = rows;
        columnIdentifiers = columns;
    }

    /**
     * Replaces the column identifiers and notifies listeners that the table changed.
     *
     * @param columns
     *            the new column identifiers
     */
    public void setColumns(List<C> columns) {
        // A structure change is fired so listeners rebuild their columns.
        columnIdentifiers = columns;
        fireTableStructureChanged();
    }

    /**
     * Replaces the rows and notifies listeners that the table changed.
     *
     * @param rows
     *            the new data
     */
    public void setRows(List<List<E>> rows) {
        // The new outer list is used as is. Null is not replaced, unlike in setDataVector.
        dataVector = rows;
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Returns the List of Lists that contains the table's data values. The lists contained in the outer list are each a
     * single row of values. In other words, to get to the cell at row 1, column 5: <blockquote>
     *
     * <pre>
     * getDataVector().get(1).get(5);
     * </pre>
     *
     * </blockquote>
     *
     * @return the list of lists containing all of the values for this table.
     * @see #setDataVector(List, List)
     */
    public List<List<E>> getDataVector() {
        return dataVector;
    }

    /*
     * Ensures that a non null dataVector is set.
     */
    private static <E> List<List<E>> nonNullVector(List<List<E>> v) {
        return (v != null) ? v : new ArrayList<>();
    }

    /**
     * @param dataVector
     *            a list of lists representing the new <code>dataVector</code>; if <code>null</code> an empty list is used
     * @param columnIdentifiers
     *            the column identifiers; if <code>null</code> an empty list is used
     * @see #getDataVector()
     */
    @SuppressWarnings("unchecked")
    public void setDataVector(List<List<E>> dataVector, List<C> columnIdentifiers) {
        // Null rows or columns become empty lists, so the count methods never meet null.
        this.dataVector = nonNullVector(dataVector);
        this.columnIdentifiers = ((columnIdentifiers == null) ? new ArrayList<>() : columnIdentifiers);
        // Listeners rebuild columns as well as rows.
        fireTableStructureChanged();
    }

    /**
     * Equivalent to <code>fireTableChanged</code>.
     *
     * @param event
     *            the change event
     * @see #fireTableChanged
     */
    public void newDataAvailable(TableModelEvent event) {
        fireTableChanged(event);
    }

    /**
     * Equivalent to <code>fireTableChanged</code>.
     *
     * @param e
     *            the change event
     * @see #fireTableChanged
     */
    public void newRowsAdded(TableModelEvent e) {
        fireTableChanged(e);
    }

    /**
     * Equivalent to <code>fireTableChanged</code>.
     *
     * @param event
     *            the change event
     */
    public void rowsRemoved(TableModelEvent event) {
        fireTableChanged(event);
    }

    /**
     * Inserts a row at index <code>row</code>. Notification of the row being added will be generated.
     *
     * @param row
     *            the index where the row is inserted
     * @param rowData
     *            the data of the row being added
     */
    public void insertRow(int row, List<E> rowData) {
        // Each row list is stored as given, so it may hold fewer or more cells than there are
        // columns.
        dataVector.add(row, rowData);
        fireTableRowsInserted(row, row);
    }

    /**
     * Inserts rows from this collection at index <code>row</code>. Notification of the rows being added will be
     * generated.
     *
     * @param row
     *            the index where the rows are inserted
     * @param rowData
     *            the data of the rows being added
     */
    public void insertRows(int row, Collection<List<E>> rowData) {
        // An empty collection would report the inverted range row..row-1, so it returns early.
        // Inserting 2 rows at 3 reports rows 3..4.
        if (rowData.isEmpty()) {
            return;
        }
        dataVector.addAll(row, rowData);
        fireTableRowsInserted(row, row + rowData.size() - 1);
    }

    /**
     * Adds a row to the end of the model. Notification of the row being added will be generated.
     *
     * @param rowData
     *            the data of the row being added
     */
    public void addRow(List<E> rowData) {
        // The current size is the index just past the last row, so the single insertion event
        // names the new row.
        insertRow(dataVector.size(), rowData);
    }

    /**
     * The row is a fixed-size list backed by the array. setValueAt then writes through to the
     * caller's array, and the row can never change length.
     */
    public void insertRow(int row, E[] rowData) {
        insertRow(row, Arrays.asList(rowData));
    }

    /**
     * Removes row <code>row</code> from the model. Notification of the row being removed will be sent to all the listeners.
     *
     * @param row
     *            the row index of the row to be removed
     * @exception IndexOutOfBoundsException
     *                if the row was invalid
     */
    public void removeRow(int row) {
        // An int argument selects List.remove(int), so removal is by index. An invalid index
        // throws before the event.
        dataVector.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /**
     * Replaces the column identifiers in the model.
     *
     * @param newIdentifiers
     *            array of column identifiers
     */
    @SuppressWarnings("unchecked")
    public void setColumnIdentifiers(C[] newIdentifiers) {
        // The fixed-size list stays backed by the array. A null array throws NullPointerException.
        setColumns(Arrays.asList(newIdentifiers));
    }

    /**
     * Returns the number of rows in this data table.
     *
     * @return the number of rows in the model
     */
    @Override
    public int getRowCount() {
        return dataVector.size();
    }

    /**
     * Returns the number of columns in this data table.
     *
     * @return the number of columns in the model
     * @see #setColumns
     * @see #setDataVector(List, List)
     */
    @Override
    public int getColumnCount() {
        return columnIdentifiers.size();
    }

    /**
     * Returns the identifier of the column as a string, or the default name of <code>AbstractTableModel</code> if the
     * column has no identifier.
     *
     * @param column
     *            the column being queried
     * @return a string containing the name of <code>column</code>
     */
    @Override
    public String getColumnName(int column) {

        Object id = null;

        // Out-of-range columns and null identifiers use the AbstractTableModel default name
        // instead of throwing.
        if (column < columnIdentifiers.size() && (column >= 0)) {
            id = columnIdentifiers.get(column);
        }

        return (id == null) ? super.getColumnName(column) : id.toString();
    }

    /**
     * Returns true. All cells are editable.
     *
     * @param row
     *            the row being queried
     * @param column
     *            the column being queried
     * @return true
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return true;
    }

    /**
     * Returns an attribute value for the cell at <code>column</code> and <code>row</code>.
     *
     * @param row
     *            the row whose value is to be queried
     * @param column
     *            the column whose value is to be queried
     * @return the value Object at the specified cell
     * @exception IndexOutOfBoundsException
     *                if an invalid row or column was given
     */
    @Override
    public Object getValueAt(int row, int column) {
        // A row shorter than the column count throws IndexOutOfBoundsException for the missing
        // cells.
        List<E> rowVector = dataVector.get(row);
        return rowVector.get(column);
    }

    /**
     * Sets the value for the cell at <code>column</code> and <code>row</code> and notifies listeners that the cell was
     * updated.
     *
     * @param aValue
     *            the new value; this can be null
     * @param row
     *            the row whose value is to be changed
     * @param column
     *            the column whose value is to be changed
     * @exception IndexOutOfBoundsException
     *                if an invalid row or column was given
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setValueAt(Object aValue, int row, int column) {
        List<E> rowVector = dataVector.get(row);
        // The cast to E is unchecked at runtime, so a value of the wrong type only fails later
        // where it is read as E. The row list must support set.
        rowVector.set(column, (E) aValue);
        fireTableCellUpdated(row, column);
    }

}
