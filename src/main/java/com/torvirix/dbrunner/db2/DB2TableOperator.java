/*
 * Maps the generic column types to DB2 type names, with CLOB for every type not listed, and
 * prefixes the parent's date and timestamp literals with the DATE and TIMESTAMP keywords.
 */
package com.torvirix.dbrunner.db2;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.JDBCTableOperator;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * DB2: typed date literals and BX'' binary strings.
 */
public class DB2TableOperator extends JDBCTableOperator {

	public DB2TableOperator(Database database) {
		super(database);
	}

	@Override
	protected String typeName(DataType type) {
		switch (type) {
		case INT:
			return "INTEGER";
		case LONG:
			return "BIGINT";
		case FLOAT:
			return "DOUBLE";
		case DATETIME:
			return "TIMESTAMP";
		case VARBINARY:
			return "BLOB";
		default:
			return "CLOB";
		}
	}

	@Override
	protected String timestampLiteral(LocalDateTime value) {
		return "TIMESTAMP " + super.timestampLiteral(value);
	}

	@Override
	protected String dateLiteral(LocalDate value) {
		return "DATE " + super.dateLiteral(value);
	}

	@Override
	protected String binaryLiteral(byte[] value) {
		// Binary values become a BX hexadecimal string built with the parent's hex helper.
		return "BX'" + hex(value) + "'";
	}
}
