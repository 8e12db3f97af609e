/*
 * Mixes calendar units, clock units, single weekdays and day groups. SQLServerSchedule uses HOUR,
 * MINUTE and SECOND for sub-day repeats and days for monthly positions.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

public enum TimePeriod {
    YEAR(),
    QUARTER(),
    MONTH(),
    WEEK(),
    DAY(),
    HOUR(),
    MINUTE(),
    SECOND(),
    MILLISECOND(),
    MONDAY(),
    TUESDAY(),
    WEDNESDAY(),
    THURSDAY(),
    FRIDAY(),
    SATURDAY(),
    SUNDAY(),
    MONDAY_TO_FRIDAY(),
    SATURDAY_SUNDAY(),
    WEEK_DAY(),
    WEEKEND_DAY();
}
