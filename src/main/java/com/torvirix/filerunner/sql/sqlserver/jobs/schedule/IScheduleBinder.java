/*
 * Callback contract that receives a SQLServerSchedule to bind against.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

public interface IScheduleBinder {
    void bind(SQLServerSchedule job);
}
