package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.core.ICopyable;

public class MonthlySchedule implements ICopyable<MonthlySchedule>{

    /**
     * Either an Integer day of month (freq_type 16) or a RelativeFrequency (freq_type 32).
     * getSQLValues casts according to which one it holds.
     */
    private Object recurrencyType;
    /**
     * Used with a RelativeFrequency: its position in getSQLValues' day list becomes freq_interval.
     */
    private TimePeriod timeOfMonth;

    /*
    freq_type:
    16(The freq_interval option occurs on specific day(s) of the month )
    32 (The freq_interval option occurs on the selected order (freq_relative_interval) of the freq_interval )
    instance
    Frequency relative to the schedule, freq_interval.
     */

    @Override
    public MonthlySchedule createCopy() {
        MonthlySchedule ret = new MonthlySchedule();
        ret.recurrencyType = this.recurrencyType;
        ret.timeOfMonth = this.timeOfMonth;
        return ret;
    }

    public Object getRecurrencyType() {
        return recurrencyType;
    }

    public void setRecurrencyType(Object recurrencyType) {
        this.recurrencyType = recurrencyType;
    }

    public TimePeriod getTimeOfMonth() {
        return timeOfMonth;
    }

    public void setTimeOfMonth(TimePeriod timeOfMonth) {
        this.timeOfMonth = timeOfMonth;
    }
}
