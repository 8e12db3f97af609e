/*
 * Holds one column parsed from a table definition or copied from a known table type, as built by
 * CreateOrDeclareTableVisitor.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.completion.domain.ISQLColumn;
import com.torvirix.filerunner.sql.transform.expression.SQLName;

public class CreateColumn {
	private SQLName name;
	// Just for type
	private String type;
	// Computed def
	private String computedDef;
	private boolean persisted;
	private ISQLColumn subObject;
	private boolean identity = false;
	/**
	 * Stays null until setNullable is called, so it can differ from an explicit true or false.
	 */
	private Boolean nullable;

	public CreateColumn(SQLName name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Computed columns carry their expression and persisted flag, and their type is the literal
	 * text "Unknown".
	 */
	public CreateColumn(SQLName name, String computedDefinition, boolean persisted) {
		this.name = name;
		this.computedDef = computedDefinition;
		this.persisted = persisted;
		this.type = "Unknown";
	}

	/**
	 * Wraps an existing column; the name, type and computed definition stay null, so those details
	 * are only reachable through getSubObject.
	 */
	public CreateColumn(ISQLColumn subObject) {
		this.subObject = subObject;
	}

	public SQLName getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getComputedDef() {
		return computedDef;
	}

	public boolean isPersisted() {
		return persisted;
	}

	public ISQLColumn getSubObject() {
		return subObject;
	}

	public boolean isIdentity() {
		return identity;
	}

	public void setIdentity(boolean identity) {
		this.identity = identity;
	}

	public Boolean getNullable() {
		return nullable;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}
}
