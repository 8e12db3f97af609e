/*
 * Table model for the import preview: row 0 shows each column's target Column from dbColumns, and
 * rows from 1 on show the data rows shifted down by one. The column, row and type lists are kept
 * by reference, so callers that change those lists change the model. The detected set records
 * which type row entries came from detection.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class PreviewTableModel extends AbstractTableModel
{
  private final Vector       columns;
  private final Vector       rows;
  private final List<Column> dbColumns;
  /**
   * The type row entries that detection wrote. An entry the user sets replaces its column's
   * entry, so the column no longer counts as detected.
   */
  private final Set<Column>  detected = new HashSet<Column>();

  public PreviewTableModel(Vector columns, Vector rows)
  {
    this(columns, rows, createDefaultColumns(columns));
  }

  public Vector getColumns()
  {
    return columns;
  }

  /**
   * A null header gives a column with an empty name; every default type is TEXT.
   */
  private static List<Column> createDefaultColumns(Vector columns)
  {
    List<Column> dbColumns = new ArrayList<Column>();
    for(Object o : columns)
      dbColumns.add(new Column(o != null ? o.toString() : "", ColumnType.TEXT));

    return dbColumns;

  }

  public PreviewTableModel(Vector columns, Vector rows, List<Column> dbColumns)
  {
    this.columns   = columns;
    this.rows      = rows;
    this.dbColumns = dbColumns;
  }

  @Override
  public String getColumnName(int column)
  {
    Object object = columns.get(column);
    return object == null ? "" : object.toString();
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    // Only possible to edit data type
    return rowIndex == 0;
  }

  @Override
  public int getRowCount()
  {
    // One extra row for the type row; 5 data rows give 6 table rows.
    return rows.size()+1;
  }

  @Override
  public int getColumnCount()
  {
    return columns.size();
  }

  public List<Column> getDbColumns()
  {
    return dbColumns;
  }

  /**
   * Sets the type as setValueAt does, and marks it as detected.
   */
  public void setDetectedType(Object type, int columnIndex)
  {
    setValueAt(type, 0, columnIndex);
    detected.add(dbColumns.get(columnIndex));
  }

  public boolean isDetectedType(int columnIndex)
  {
    return detected.contains(dbColumns.get(columnIndex));
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (rowIndex == 0)
    {
      // With no type entries, row 0 shows null in every column.
      if (dbColumns.size() > 0)
        return dbColumns.get(columnIndex);

      return null;
    }

    rowIndex--;

    // Missing rows, and rows shorter than the requested column, show "", so ragged data does not
    // throw; for example, a 2-cell row read at column 3 gives "".
    if (!(rows.size()-1 >= rowIndex)) return "";
    if (!(((Vector)rows.get(rowIndex)).size()-1 >= columnIndex)) return "";

    return ((Vector)rows.get(rowIndex)).get(columnIndex);
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    // rowIndex is not read: any call replaces the type entry of the column. String and ColumnType
    // values create a new Column under the existing name.
    Column o = dbColumns.get(columnIndex);
    Column _default = null;
    if (aValue instanceof String)
      _default = new Column(o.getName(), (String)aValue);
    else if (aValue instanceof ColumnType)
      _default = new Column(o.getName(), (ColumnType)aValue);
    else if (aValue instanceof Column)
      _default = (Column)aValue;

    dbColumns.set(columnIndex, _default);
  }
}
