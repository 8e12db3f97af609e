/*
 * Describes a run that repeats inside each day: every everyNth units of everyNthType between start
 * and end. The defaults mean every 1 hour from 00:00 to 23:59:59. SQLServerSchedule.getSQLValues
 * turns HOUR, MINUTE or SECOND into a sub-day code and packs start and end as integers.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.core.ICopyable;

import java.time.LocalTime;

public class DailyRecurringTimeSchedule implements ICopyable<DailyRecurringTimeSchedule> {

    private int everyNth = 1;

    private TimePeriod everyNthType = TimePeriod.HOUR;

    private LocalTime start = LocalTime.of(0,0);

    private LocalTime end = LocalTime.of(23,59,59);

    /**
     * A field-by-field copy is enough because LocalTime and enum values are immutable.
     */
    @Override
    public DailyRecurringTimeSchedule createCopy() {
        DailyRecurringTimeSchedule ret = new DailyRecurringTimeSchedule();
        ret.everyNth = this.everyNth;
        ret.everyNthType = this.everyNthType;
        ret.start = this.start;
        ret.end = this.end;
        return ret;
    }

    public int getEveryNth() {
        return everyNth;
    }

    public void setEveryNth(int everyNth) {
        this.everyNth = everyNth;
    }

    public TimePeriod getEveryNthType() {
        return everyNthType;
    }

    public void setEveryNthType(TimePeriod everyNthType) {
        this.everyNthType = everyNthType;
    }

    public LocalTime getStart() {
        return start;
    }

    public void setStart(LocalTime start) {
        this.start = start;
    }

    public LocalTime getEnd() {
        return end;
    }

    public void setEnd(LocalTime end) {
        this.end = end;
    }
}
