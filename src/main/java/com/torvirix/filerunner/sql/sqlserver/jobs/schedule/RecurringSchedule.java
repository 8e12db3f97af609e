/*
 * Describes a repeating date pattern and its timing within each day. scheduleType picks which of
 * the day, week or month parts applies, and dailySubType picks between a single daily time and a
 * repeating daily window. startDate, endDate and ending bound the date range. SQLServerSchedule
 * reads these to build its text and SQL values, and it only looks at the parts the two selectors
 * choose, so the unused parts may stay null. createCopy clones the sub-schedules through their own
 * createCopy.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.core.ICopyable;

import java.time.LocalDate;

public class RecurringSchedule implements ICopyable<RecurringSchedule> {
    /**
     * Repeat count for the chosen unit, defaulting to 1. getSQLValues writes it to freq_interval
     * for DAY but to freq_recurrence_factor for WEEK and MONTH.
     */
    private int everyNth = 1;

    private ScheduleType scheduleType;

    private DailySchedule dailySchedule;

    private WeeklySchedule weeklySchedule;

    private MonthlySchedule monthySchedule;

    /**
     * ONE_TIME makes readers use dailyOneTimeSchedule, and EVERY_NTH makes them use
     * dailyRecurringTimeSchedule; the other one is ignored.
     */
    private FrequencyType dailySubType;
    private DailyOneTimeSchedule dailyOneTimeSchedule; //time
    private DailyRecurringTimeSchedule dailyRecurringTimeSchedule; //tr from-to

    private LocalDate startDate;
    private LocalDate endDate;
    /**
     * When false, getSQLValues ignores endDate and writes 99991231 as the end date.
     */
    private boolean ending;



    /**
     * LocalDate and enum values are immutable and are shared. Each non-null sub-schedule is copied
     * through its own createCopy, and null stays null.
     */
    @Override
    public RecurringSchedule createCopy() {
        RecurringSchedule ret = new RecurringSchedule();
        ret.everyNth = this.everyNth;
        ret.scheduleType = this.scheduleType;
        ret.dailySchedule = this.dailySchedule != null ? this.dailySchedule.createCopy(): null;
        ret.weeklySchedule = this.weeklySchedule != null ? this.weeklySchedule.createCopy(): null;
        ret.monthySchedule = this.monthySchedule != null ? this.monthySchedule.createCopy(): null;
        ret.dailySubType = this.dailySubType;
        ret.dailyOneTimeSchedule = this.dailyOneTimeSchedule != null ? this.dailyOneTimeSchedule.createCopy() : null ;
        ret.dailyRecurringTimeSchedule = this.dailyRecurringTimeSchedule != null ? this.dailyRecurringTimeSchedule.createCopy() : null ;
        ret.startDate = this.startDate;
        ret.endDate = this.endDate;
        ret.ending = this.ending;
        return ret;
    }

    public FrequencyType getDailySubType() {
        return dailySubType;
    }

    public void setDailySubType(FrequencyType dailySubType) {
        this.dailySubType = dailySubType;
    }

    public int getEveryNth() {
        return everyNth;
    }

    public void setEveryNth(int freq) {
        this.everyNth = freq;
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(ScheduleType timePeriod) {
        this.scheduleType = timePeriod;
    }

    public DailySchedule getDailySchedule() {
        return dailySchedule;
    }

    public void setDailySchedule(DailySchedule dailySchedule) {
        this.dailySchedule = dailySchedule;
    }

    public WeeklySchedule getWeeklySchedule() {
        return weeklySchedule;
    }

    public void setWeeklySchedule(WeeklySchedule weeklySchedule) {
        this.weeklySchedule = weeklySchedule;
    }

    public MonthlySchedule getMonthySchedule() {
        return monthySchedule;
    }

    public void setMonthySchedule(MonthlySchedule monthySchedule) {
        this.monthySchedule = monthySchedule;
    }

    public DailyOneTimeSchedule getDailyOneTimeSchedule() {
        return dailyOneTimeSchedule;
    }

    public void setDailyOneTimeSchedule(DailyOneTimeSchedule dailyOneTimeSchedule) {
        this.dailyOneTimeSchedule = dailyOneTimeSchedule;
    }

    public DailyRecurringTimeSchedule getDailyRecurringTimeSchedule() {
        return dailyRecurringTimeSchedule;
    }

    public void setDailyRecurringTimeSchedule(DailyRecurringTimeSchedule dailyRecurringTimeSchedule) {
        this.dailyRecurringTimeSchedule = dailyRecurringTimeSchedule;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public boolean isEnding() {
        return ending;
    }

    public void setEnding(boolean ending) {
        this.ending = ending;
    }
}
