package com.torvirix.dbrunner.table;

/**
 * A table opened or created by an operator.
 */
public interface ITable {

	ITableOperator getOperator();
}
