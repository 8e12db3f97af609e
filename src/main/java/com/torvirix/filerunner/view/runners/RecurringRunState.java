/*
 * Immutable pair of the SQL text to run again and the delay between runs, both fixed at
 * construction and only read back through getters.
 */
package com.torvirix.filerunner.view.runners;

public class RecurringRunState
{
    private final String sqlToRun;
    private final long delayBetweenRuns;

    public RecurringRunState(String sqlToRun, long delaybetweenRuns)
    {
        this.sqlToRun = sqlToRun;
        this.delayBetweenRuns = delaybetweenRuns;
    }

    public String getSqlToRun()
    {
        return sqlToRun;
    }

    public long getDelayBetweenRuns()
    {
        return delayBetweenRuns;
    }
}
