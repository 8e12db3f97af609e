package com.torvirix.filerunner.sql.sqlserver.queryplan;

import java.io.Serializable;

/**
 * One XML attribute of a plan node, name and value as written in the plan.
 */
public class Attribute implements Serializable {

	private final String name;
	private final String value;

	public Attribute(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return new StringBuilder(this.name).append("=").append(this.value).toString();
	}
}
