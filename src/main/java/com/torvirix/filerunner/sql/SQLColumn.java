/*
 * Holds the metadata of one result set column: its name, type name, size, scale and index.
 */
package com.torvirix.filerunner.sql;

public class SQLColumn {

	private final String columnName;
	private final int column;
	private final String type;
	private final int size;
	private final int scale;

	/**
	 * The index comes last here, not in the order the fields are declared.
	 */
	SQLColumn(String name, String type, int size, int scale, int index) {
		this.columnName = name;
		this.type = type;
		this.size = size;
		this.scale = scale;
		this.column = index;
	}

	public int getColumn() {
		return column;
	}

	public String getColumnName() {
		return this.columnName;
	}

	public int getSize() {
		return this.size;
	}

	public String getType() {
		return this.type;
	}

	public int getScale() {
		return this.scale;
	}

}
