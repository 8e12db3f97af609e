package com.torvirix.dbrunner.table;

import java.util.Optional;

/**
 * A table column, typed by a standard type or by the database's own type name (e.g.
 * "nvarchar(50)"), which is used as written.
 */
public class Column {

	private final String name;
	private final ColumnType standardType;
	private final String nativeType;

	public Column(String name, ColumnType standardType) {
		this.name = name;
		this.standardType = standardType;
		this.nativeType = null;
	}

	public Column(String name, String nativeType) {
		this.name = name;
		this.standardType = null;
		this.nativeType = nativeType;
	}

	/**
	 * A column with the type of typeSource.
	 */
	public Column(String name, Column typeSource) {
		this.name = name;
		this.standardType = typeSource.standardType;
		this.nativeType = typeSource.nativeType;
	}

	public String getName() {
		return name;
	}

	public Optional<String> getNativeType() {
		return Optional.ofNullable(nativeType);
	}

	public Optional<ColumnType> getStandardType() {
		return Optional.ofNullable(standardType);
	}
}
