/*
 * Hands out debugging sessions: each acquire call builds a new DebuggerSession, whose constructor
 * parses the given code at once, so the parse work happens here and no session is reused.
 */
package com.torvirix.filerunner.sql.sqlserver.run;

import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.run.IDebugger;
import com.torvirix.filerunner.sql.run.IDebuggerSession;
import com.torvirix.filerunner.sql.run.IDebuggingContext;

public class Debugger implements IDebugger {
	@Override
	public IDebuggerSession acquire(IScriptRunner runner, ServerDatabase database, String code, IDebuggingContext debugContext) {
		DebuggerSession ds=new DebuggerSession(database, runner, code, debugContext);
		return ds;
	}
}
