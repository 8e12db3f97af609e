/*
 * Opens a debugging session for SQL text against a database, using a script runner.
 */
package com.torvirix.filerunner.sql.run;

import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.filerunner.sql.ServerDatabase;

public interface IDebugger {
    public IDebuggerSession acquire(IScriptRunner runner, ServerDatabase database, String sql, IDebuggingContext context);
}
