package com.torvirix.filerunner.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A table read from JDBC metadata: its schema (null when not known), its name and its columns in
 * the order added.
 */
public class SQLTable {

	private final String schema;
	private final String name;
	private final List<SQLColumn> columns = new ArrayList<>();

	public SQLTable(String schema, String name) {
		this.schema = schema;
		this.name = name;
	}

	public void addColumn(SQLColumn column) {
		columns.add(column);
	}

	public List<SQLColumn> getColumns() {
		return columns;
	}
}
