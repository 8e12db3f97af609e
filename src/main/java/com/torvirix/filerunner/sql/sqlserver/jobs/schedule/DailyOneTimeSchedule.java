package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.core.ICopyable;

import java.time.LocalTime;

/**
 * Runs a recurring schedule once on each day it occurs, at the given time.
 */
public class DailyOneTimeSchedule implements ICopyable<DailyOneTimeSchedule> {

    private LocalTime time;

    @Override
    public DailyOneTimeSchedule createCopy() {
        DailyOneTimeSchedule ret = new DailyOneTimeSchedule();
        ret.time = this.time;
        return ret;
    }

    public LocalTime getTime() {
        return time;
    }

    public void setTime(LocalTime time) {
        this.time = time;
    }
}
