/*
 * A live debugging run: getFrame exposes the current frame, step and run advance execution,
 * toggleBreak switches a line breakpoint, and release ends the session.
 */
package com.torvirix.filerunner.sql.run;

import com.torvirix.filerunner.sql.ServerDatabase;

public interface IDebuggerSession {

    public ServerDatabase getCurrentDatabase();

    public IFrame getFrame();

    public boolean step() throws Exception;

    public void run() throws Exception;

    public void toggleBreak(int line);

    public void release();

    public void edit(String sql) throws Exception;

    public void evaluate(String expression);

}
