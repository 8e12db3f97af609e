package com.torvirix.filerunner.core;

import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.filerunner.sql.RunContext;

/**
 * The program's reporter: the runner's callbacks plus the run context and the start and end of
 * each server of a run, which the program sends itself.
 */
public interface FileRunnerProgressReporter extends IProgressReporter {

    /**
     * The server, database, file and script the following events belong to.
     */
    void setRunContext(RunContext runContext);

    void reportServerStarted();

    void reportServerFinished();
}
