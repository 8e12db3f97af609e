package com.torvirix.dbrunner.sqlite;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.JDBCTableOperator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Locale;

/**
 * SQLite: values are converted by the column's type affinity, and date-times are stored as
 * yyyy-MM-dd HH:mm:ss text, which SQLite's date functions read.
 */
public class SQLiteTableOperator extends JDBCTableOperator {

	public SQLiteTableOperator(Database database) {
		super(database);
	}

	@Override
	protected String typeName(DataType type) {
		switch (type) {
		case INT:
		case LONG:
			return "INTEGER";
		case FLOAT:
			return "REAL";
		case DATETIME:
			return "DATETIME";
		case VARBINARY:
			return "BLOB";
		default:
			return "TEXT";
		}
	}

	/**
	 * The driver reports most declared types as VARCHAR, so the declared name decides (SQLite's
	 * affinity rules, with DATE/TIME names as date-times).
	 */
	@Override
	protected int columnType(int dataType, String typeName) {
		final String name = typeName == null ? "" : typeName.toUpperCase(Locale.ROOT);
		if (name.contains("INT")) {
			return Types.BIGINT;
		} else if (name.contains("CHAR") || name.contains("CLOB") || name.contains("TEXT")) {
			return Types.VARCHAR;
		} else if (name.contains("BLOB") || name.isEmpty()) {
			return Types.BLOB;
		} else if (name.contains("REAL") || name.contains("FLOA") || name.contains("DOUB")) {
			return Types.DOUBLE;
		} else if (name.contains("DATE") || name.contains("TIME")) {
			return Types.TIMESTAMP;
		}
		return Types.NUMERIC;
	}

	@Override
	protected void setTimestamp(PreparedStatement ps, int index, LocalDateTime value) throws SQLException {
		ps.setString(index, formatTimestamp(value, ' '));
	}
}
