package com.torvirix.dbrunner.table;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Creates and fills tables, and scripts results as INSERT statements, in one dialect.
 */
public interface ITableOperator {

	/**
	 * Opens the table in the database, creating it with the columns if it doesn't exist. The name
	 * may carry a schema and quotes; schema may be empty.
	 */
	ITable openOrCreate(String database, String table, String schema, List<Column> columns) throws TableException, SQLException;

	/**
	 * Inserts every row of the bulk, converting the values to the column types.
	 */
	void insert(ITable table, List<ColumnMapping> columns, IBulk bulk) throws TableException, SQLException;

	/**
	 * Inserts every row of the binder into the columns.
	 */
	void insert(ITable table, List<Column> columns, IBinder binder) throws TableException, SQLException;

	/**
	 * Writes an INSERT statement for each row of the result set (UTF-8).
	 */
	void script(ResultSet rs, OutputStream out, ScriptOptions options) throws SQLException, IOException;

	/**
	 * Releases what the operator holds; it may be used no more.
	 */
	void close();
}
