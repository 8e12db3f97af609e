// Stand-in for the outside library com.siggemannen.binding: a table over a list property whose columns are
// properties of the row beans.
package com.siggemannen.binding;

import com.siggemannen.core.Tuple;

import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.table.DefaultTableColumnModelExt;
import org.jdesktop.swingx.table.TableColumnExt;

@SuppressWarnings("serial")
public abstract class ABeanTableModel<E> extends AbstractTableModel {

	private final IListProperty<E> rows;
	/**
	 * (header, bean property name) per column.
	 */
	private final List<Tuple<String, String>> columns;
	protected TableColumnModel tableColumnModel;

	protected ABeanTableModel(IListProperty<E> rows, List<Tuple<String, String>> columns) {
		this.rows = rows;
		this.columns = columns;
		this.tableColumnModel = new DefaultTableColumnModelExt();
		for (int i = 0; i < columns.size(); i++) {
			TableColumnExt column = new TableColumnExt(i);
			column.setHeaderValue(columns.get(i).first());
			tableColumnModel.addColumn(column);
		}
		rows.addListener(this::fireTableDataChanged);
	}

	public TableColumnModel getTableColumnModel() {
		return tableColumnModel;
	}

	@Override
	public int getRowCount() {
		List<E> list = rows.getValue();
		return list == null ? 0 : list.size();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int column) {
		return columns.get(column).first();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		E row = rows.getValue().get(rowIndex);
		return row == null ? null : AModel.readProperty(row, columns.get(columnIndex).second());
	}

	/**
	 * Writes into the row bean itself.
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		E row = rows.getValue().get(rowIndex);
		if (row != null && AModel.writeProperty(row, columns.get(columnIndex).second(), value)) {
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
}
