/*
 * Carries the parsed name, columns and optional SELECT INTO query of one table;
 * CreateOrDeclareTableVisitor fills the package-private fields directly, and getColumns returns
 * the live list.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.sql.transform.dml.SelectQuery;
import com.torvirix.filerunner.sql.transform.expression.SQLName;

import java.util.ArrayList;
import java.util.List;

public class CreateTable {
	SQLName name;
	List<CreateColumn> columns = new ArrayList<>();
	// Select into, optional
	SelectQuery selectIntoQuery;

	public CreateTable() {
	}

	public SQLName getName() {
		return name;
	}

	public List<CreateColumn> getColumns() {
		return columns;
	}

	public SelectQuery getSelectIntoQuery() {
		return selectIntoQuery;
	}
}
