/*
 * Implements FileRunnerProgressReporter with every callback left empty, so an instance ignores all
 * start, finish, failure, server and cancel events and the run context it is given. Subclasses
 * need only override the events they handle.
 */
package com.torvirix.filerunner.core;

import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.sql.RunContext;

import java.sql.Statement;

public class ProgressReportedAdaptor implements FileRunnerProgressReporter {

    @Override
    public void reportStarted(SQLOptions options) {
    }

    @Override
    public void reportFinished() {
    }


    public void reportScriptFinished(String f, Statement statement, boolean success) {

    }


    @Override
    public void reportScriptFailure(String f, Statement statement, Exception cause,
         boolean isErrorStopDB) {

    }

    public void reportScriptStarted(String f, Statement statement) {

    }


    @Override
    public void setRunContext(RunContext reportedRunContext) {
    }

    @Override
    public void reportServerStarted() {
    }

    @Override
    public void reportServerFinished() {
    }

    @Override
    public void reportCancelled() {

    }
}
