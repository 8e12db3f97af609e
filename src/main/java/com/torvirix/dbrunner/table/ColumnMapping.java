package com.torvirix.dbrunner.table;

/**
 * Puts the value at index of each IBulk row into the column.
 */
public class ColumnMapping {

	private final Column column;
	private final int index;

	public ColumnMapping(Column column, int index) {
		this.column = column;
		this.index = index;
	}

	public Column getColumn() {
		return column;
	}

	public int getIndex() {
		return index;
	}
}
