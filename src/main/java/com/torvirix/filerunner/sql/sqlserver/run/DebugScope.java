/*
 * Scope object that the debugger session pushes onto its scope stack; getVariables returns null.
 */
package com.torvirix.filerunner.sql.sqlserver.run;

import com.torvirix.filerunner.sql.run.IDebugVariable;

import java.util.List;

public class DebugScope {
	public List<IDebugVariable> getVariables() {
		return null;
	}
}
