/*
 * Selects between a single daily run time and runs that repeat within the day.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

public enum FrequencyType {
    ONE_TIME(),
    EVERY_NTH();
}
