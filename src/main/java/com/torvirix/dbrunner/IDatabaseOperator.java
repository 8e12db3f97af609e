package com.torvirix.dbrunner;

import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.dbrunner.table.TableException;

import java.sql.SQLException;

public interface IDatabaseOperator {

	/**
	 * A new operator for creating, filling and scripting tables of this server.
	 */
	ITableOperator getTableOperator() throws TableException, SQLException;
}
