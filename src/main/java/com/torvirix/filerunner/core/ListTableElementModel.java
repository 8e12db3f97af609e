package com.torvirix.filerunner.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * This class implements a table model that uses a List to store one element per row.
 */
public abstract class ListTableElementModel<E, C> extends AbstractTableModel implements Serializable {
    /**
     * The List of row elements of the table.
     */
    protected List<E> dataVector;

    /**
     * The List of column identifiers.
     */
    protected List<C> columnIdentifiers;

    /**
     * Constructs a default <code>ListTableElementModel</code> which is a table of zero columns and zero rows.
     */
    public ListTableElementModel() {
        // Delegates to the two-list constructor, so both lists start empty and non-null. No event
        // is fired, since no listener can be registered yet.
        this(new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Constructs a ListTableElementModel with no rows and the given columns.
     *
     * @param columnNames
     *            list containing the names of the new columns; if this is <code>null</code> then the model has no columns
     */
    public ListTableElementModel(List<C> columnNames) {
        // setDataVector swaps a null column list for an empty one, so getColumnCount never meets
        // null.
        setDataVector(new ArrayList<>(), columnNames);
    }

    /**
     * Constructs a ListTableElementModel that uses the given lists as its rows and columns.
     *
     * @param rows
     *            the row elements of the table
     * @param columns
     *            the column identifiers
     */
    @SuppressWarnings("unchecked")
    public ListTableElementModel(List<E> rows, List<C> columns) {
        // Both lists are kept as given, not copied. Changes made through the caller's reference
        // are seen by the model, but no event is fired for them. Null is not replaced here, unlike
        // in setDataVector.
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
        // A structure change tells listeners to rebuild their columns as well as their rows, as
        // in setDataVector.
        columnIdentifiers = columns;
        fireTableStructureChanged();
    }

    /**
     * Replaces the rows and notifies listeners that the table changed.
     *
     * @param rows
     *            the new row elements
     */
    public void setRows(List<E> rows) {
        dataVector = rows;
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Returns the List that contains the table's row elements.
     *
     * @return the list containing all of the row elements of this table.
     * @see #setDataVector(List, List)
     */
    public List<E> getDataVector() {
        return dataVector;
    }

    /*
     * Ensures that a non null dataVector is set.
     */
    private static <E> List<E> nonNullVector(List<E> v) {
        return (v != null) ? v : new ArrayList<>();
    }

    /**
     * @param dataVector
     *            the new row elements; if <code>null</code> an empty list is used
     * @param columnIdentifiers
     *            the column identifiers; if <code>null</code> an empty list is used
     * @see #getDataVector()
     */
    @SuppressWarnings("unchecked")
    public void setDataVector(List<E> dataVector, List<C> columnIdentifiers) {
        // Null rows become an empty list, so getRowCount never meets null.
        this.dataVector = nonNullVector(dataVector);
        this.columnIdentifiers = ((columnIdentifiers == null) ? new ArrayList<>() : columnIdentifiers);
        // A structure change tells listeners to rebuild their columns as well as their rows.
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
     *            the element of the row being added
     */
    public void insertRow(int row, E rowData) {
        // List.add throws IndexOutOfBoundsException outside 0..size. The event is fired only after
        // the insertion succeeded.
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
     *            the elements of the rows being added
     */
    public void insertRows(int row, Collection<E> rowData) {
        // With no rows the reported range would be row..row-1, which is inverted, so nothing is
        // added or fired. Inserting 3 rows at 5 reports rows 5..7.
        if (rowData.isEmpty()) {
            return;
        }
        dataVector.addAll(row, rowData);
        fireTableRowsInserted(row, row + rowData.size() - 1);
    }

    /**
     * Adds rows from this collection to the end of the model. Nothing happens if the collection is empty. Notification
     * of the rows being added will be generated.
     *
     * @param rowData
     *            the elements of the rows being added
     */
    public void insertRows(Collection<E> rowData) {
        if (rowData.isEmpty()) {
            return;
        }

        // The size is read before addAll because it is the index of the first new row. With 4
        // rows, adding 2 reports rows 4..5.
        int index = dataVector.size();
        dataVector.addAll(rowData);
        fireTableRowsInserted(index, index + rowData.size() - 1);
    }

    /**
     * Replaces all rows with the rows from this collection and notifies listeners that the table changed.
     *
     * @param rowData
     *            the elements of the new rows
     */
    public void insertAndReplaceRows(Collection<E> rowData) {
        // Clears and refills the same list, so it must be modifiable. One whole-table event is
        // sent because the row count may change by any amount.
        dataVector.clear();
        dataVector.addAll(rowData);
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Adds a row to the end of the model. Notification of the row being added will be generated.
     *
     * @param rowData
     *            the element of the row being added
     */
    public void addRow(E rowData) {
        // The size read before adding is the new row's index.
        int index = dataVector.size();
        dataVector.add(rowData);
        fireTableRowsInserted(index, index);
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
        // With an int argument this resolves to List.remove(int), by index, not remove(Object). An
        // invalid index throws before any event is fired.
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
        // Arrays.asList gives a fixed-size list backed by the array, so later writes to the array
        // change the column names. A null array throws NullPointerException.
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

        // A negative or too-large column, or a null identifier, falls back to the default names
        // such as "A" and "B" instead of throwing.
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
     */
    @Override
    public abstract Object getValueAt(int row, int column);

    /**
     * Sets an attribute value for the cell at <code>column</code> and <code>row</code>.
     *
     * @param aValue
     *            the new value
     * @param row
     *            the row whose value is to be changed
     * @param column
     *            the column whose value is to be changed
     */
    @Override
    public abstract void setValueAt(Object aValue, int row, int column);

    /**
     * Replaces the element of row <code>row</code> and notifies listeners that the row was updated.
     */
    public void replaceRow(int row, E value) {
        // set only replaces an existing index and never grows the list. An invalid row throws
        // before the event.
        dataVector.set(row, value);
        fireTableRowsUpdated(row, row);

    }

    /**
     * Returns the element of row <code>row</code>.
     */
    public E getValueAt(int row) {
        // Throws IndexOutOfBoundsException for a row outside 0..size-1.
        return dataVector.get(row);
    }

}
