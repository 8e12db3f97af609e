/*
 * Top-level ONE_TIME, FLUENT, ON_START and ON_IDLE modes, plus the DAY, WEEK and MONTH recurrence
 * units.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

public enum ScheduleType {
    ON_START(),

    ON_IDLE(),

    DAY(),
    WEEK(),
    MONTH(),

    ONE_TIME(),
    FLUENT();
}
