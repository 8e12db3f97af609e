/*
 * Names a column, optionally qualified by a table, built from either a full column name or a bare
 * identifier.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlParser;

public class ColumnNameExpression extends BaseExpression {
	private final SQLName tableName;
	private final SQLName columnName;

	public ColumnNameExpression(TSqlParser.Full_column_nameContext ctx) {
		super(ctx);
		TSqlParser.IdContext table_name = ctx.tablename;
		// Either part of a full column name may be absent, and that part then stays null.
		this.tableName	= table_name != null ? new SQLName(table_name) : null;
		TSqlParser.IdContext id	= ctx.column_name;
		this.columnName	= id != null ? new SQLName(id) : null;
	}

	public ColumnNameExpression(TSqlParser.IdContext id) {
		super(id);
		this.columnName	= new SQLName(id);
		this.tableName	= null;
	}

	public SQLName getColumnName() {
		return columnName;
	}

	public SQLName getTableName() {
		return tableName;
	}

	@Override
	public String toString() {
		// The table name and a dot are printed only when a table part exists.
		return new StringBuilder("ColumnNameExpression[").append(tableName != null ? tableName + "." : "").append(columnName).append("]").toString();
	}
}
