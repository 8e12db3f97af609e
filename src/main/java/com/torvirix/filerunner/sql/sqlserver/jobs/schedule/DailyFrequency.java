/*
 * Holds three LocalTime fields, occursOnce, start and end, with no accessors.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import java.time.LocalTime;

public class DailyFrequency {
    private LocalTime occursOnce;
    private LocalTime start;
    private LocalTime end;
}
