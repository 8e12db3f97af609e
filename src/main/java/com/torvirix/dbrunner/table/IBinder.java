package com.torvirix.dbrunner.table;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Rows to insert that bind their values themselves.
 */
public interface IBinder {

	boolean next();

	/**
	 * Binds the value of the column (0-based) of the row (0-based) to the 1-based parameter.
	 */
	void bind(PreparedStatement ps, int row, int column, int parameterIndex) throws SQLException;
}
