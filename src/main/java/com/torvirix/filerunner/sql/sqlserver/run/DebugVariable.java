package com.torvirix.filerunner.sql.sqlserver.run;

import com.torvirix.filerunner.sql.run.IDebugVariable;

/**
 * A declared variable of the debugged script: its name, its type and the value it holds.
 */
public class DebugVariable implements IDebugVariable {

	private final String name;
	private final String type;
	private Object value;

	public DebugVariable(String name, String type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}
}
