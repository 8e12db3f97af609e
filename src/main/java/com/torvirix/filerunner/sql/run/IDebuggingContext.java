/*
 * Supplies the progress reporters that a debugging run reports its SQL progress to.
 */
package com.torvirix.filerunner.sql.run;

import com.torvirix.dbrunner.IProgressReporter;

import java.util.List;

public interface IDebuggingContext {

    public List<IProgressReporter> getSQLReporters();
}
