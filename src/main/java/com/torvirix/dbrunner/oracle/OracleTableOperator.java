/*
 * Supplies Oracle's type names and literal forms to the shared JDBC table operator. Dates and
 * timestamps reuse the base quoted text with a type keyword in front, and binaries go through the
 * base hex encoding.
 */
package com.torvirix.dbrunner.oracle;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.JDBCTableOperator;

import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Oracle: typed date literals, HEXTORAW binaries, and NULL bound as VARCHAR, which the driver
 * accepts for every column type.
 */
public class OracleTableOperator extends JDBCTableOperator {

	public OracleTableOperator(Database database) {
		super(database);
	}

	@Override
	protected String typeName(DataType type) {
		switch (type) {
		case INT:
			return "NUMBER(10)";
		case LONG:
			return "NUMBER(19)";
		case FLOAT:
			return "BINARY_DOUBLE";
		case DATETIME:
			return "TIMESTAMP";
		case VARBINARY:
			return "BLOB";
		default:
			return "CLOB";
		}
	}

	@Override
	protected int nullType(TableColumn column) {
		// Every NULL is bound as VARCHAR whatever the column's JDBC type, instead of the base's
		// use of the column type.
		return Types.VARCHAR;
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
		// A two-byte array {0x0A, 0xFF} gives HEXTORAW('0AFF').
		return "HEXTORAW('" + hex(value) + "')";
	}
}
