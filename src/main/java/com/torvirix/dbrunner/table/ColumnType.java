/*
 * Wraps a DataType so a column can name a portable type. The shared constants cover every DataType
 * value, and two instances are equal when they wrap the same value, whether or not they are the
 * constants, with hashCode agreeing.
 */
package com.torvirix.dbrunner.table;

import java.util.Objects;

/**
 * A column type every dialect knows; each table operator maps it to its own type.
 */
public class ColumnType {

	public static final ColumnType TEXT = new ColumnType(DataType.TEXT);
	public static final ColumnType INT = new ColumnType(DataType.INT);
	public static final ColumnType FLOAT = new ColumnType(DataType.FLOAT);
	public static final ColumnType LONG = new ColumnType(DataType.LONG);
	public static final ColumnType DATETIME = new ColumnType(DataType.DATETIME);
	public static final ColumnType VARBINARY = new ColumnType(DataType.VARBINARY);

	private final DataType type;

	public ColumnType(DataType type) {
		this.type = type;
	}

	public DataType getType() {
		return type;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type);
	}

	@Override
	public boolean equals(Object obj) {
		// Enum values compare by identity; a null type equals only another ColumnType with a null
		// type.
		return obj instanceof ColumnType && ((ColumnType) obj).type == type;
	}
}
