/*
 * Both values are immutable java.time types, so the copy shares them and either side can be set
 * again without touching the other.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.core.ICopyable;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * The single run of a ONE_TIME schedule: active_start_date and active_start_time in msdb.
 */
public class OneTimeSchedule implements ICopyable<OneTimeSchedule> {

    /**
     * Date and time stay null until set; the copy keeps a null as it is.
     */
    private LocalDate date;

    private LocalTime time;

    @Override
    public OneTimeSchedule createCopy() {
        OneTimeSchedule ret = new OneTimeSchedule();
        ret.date = this.date;
        ret.time = this.time;
        return ret;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public LocalTime getTime() {
        return time;
    }

    public void setTime(LocalTime time) {
        this.time = time;
    }
}
