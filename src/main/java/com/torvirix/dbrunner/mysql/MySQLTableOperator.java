/*
 * Supplies MySQL's identifier quoting, column type names and literal spellings to the shared JDBC
 * table operator, which builds every CREATE TABLE, INSERT and script line from these hooks.
 */
package com.torvirix.dbrunner.mysql;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.JDBCTableOperator;

/**
 * MySQL and MariaDB: `names`, and backslashes escaped in strings.
 */
public class MySQLTableOperator extends JDBCTableOperator {

	public MySQLTableOperator(Database database) {
		super(database);
	}

	@Override
	protected String quote(String identifier) {
		// A backtick inside the name is doubled so it stays part of the identifier, e.g. a`b
		// becomes `a``b`.
		return "`" + identifier.replace("`", "``") + "`";
	}

	@Override
	protected String typeName(DataType type) {
		switch (type) {
		case INT:
			return "INT";
		case LONG:
			return "BIGINT";
		case FLOAT:
			return "DOUBLE";
		case DATETIME:
			return "DATETIME(6)";
		case VARBINARY:
			return "LONGBLOB";
		default:
			return "LONGTEXT";
		}
	}

	@Override
	protected String stringLiteral(String value) {
		// Backslashes are doubled before the base class doubles single quotes and wraps the value,
		// so c:\x becomes 'c:\\x'.
		return super.stringLiteral(value.replace("\\", "\\\\"));
	}

	@Override
	protected String booleanLiteral(boolean value) {
		return value ? "TRUE" : "FALSE";
	}
}
