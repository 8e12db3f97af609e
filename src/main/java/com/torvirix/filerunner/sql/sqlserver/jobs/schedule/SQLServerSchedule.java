/*
 * Models one job schedule, chosen by scheduleType, as a one-time run, a fluent recurring pattern
 * held in a RecurringSchedule, or a start or idle trigger. getScheduleString renders it as
 * readable text, and getSQLValues encodes it into the integer fields of ScheduleToSQL. Both read
 * only the sub-objects that scheduleType and the recurring pattern's own selectors pick, so the
 * matching sub-schedule must be set before either is called. The static helpers pack dates and
 * times into decimal integers and unpack them again. createCopy recurses into both sub-schedules.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.core.ICopyable;
import com.torvirix.filerunner.view.jobs.ICommand;
import com.torvirix.filerunner.view.jobs.IJobSchedule;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.stream.Collectors;

public class SQLServerSchedule implements IJobSchedule, ICopyable<SQLServerSchedule> {
    /**
     * Starts enabled, matching the checked default of the Enabled box in ScheduleEdit.
     */
    private boolean enabled = true;

    private ScheduleType scheduleType;

    private OneTimeSchedule oneTimeSchedule;

    private RecurringSchedule recurringSchedule;

    //SQL props
    private int scheduleId;
    private String scheduleName;
    private String scheduleGUID;

    public SQLServerSchedule() {
    }

    /**
     * Strings and enums are shared. The two sub-schedules are copied through their own createCopy,
     * and null stays null.
     */
    @Override
    public SQLServerSchedule createCopy() {
        SQLServerSchedule ret = new SQLServerSchedule();
        ret.enabled = this.enabled;
        ret.scheduleType = this.scheduleType;
        ret.oneTimeSchedule = this.oneTimeSchedule != null ? this.oneTimeSchedule.createCopy() : null;
        ret.recurringSchedule = this.recurringSchedule != null ? this.recurringSchedule.createCopy() : null;
        ret.scheduleId = this.scheduleId;
        ret.scheduleName = this.scheduleName;
        ret.scheduleGUID = this.scheduleGUID;
        return ret;
    }


    //Getters / setters

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public OneTimeSchedule getOneTimeSchedule() {
        return oneTimeSchedule;
    }

    public void setOneTimeSchedule(OneTimeSchedule oneTimeSchedule) {
        this.oneTimeSchedule = oneTimeSchedule;
    }

    public RecurringSchedule getRecurringSchedule() {
        return recurringSchedule;
    }

    public void setRecurringSchedule(RecurringSchedule recurringSchedule) {
        this.recurringSchedule = recurringSchedule;
    }

    @Override
    public void execute(ICommand command) {
    }

    @Override
    public boolean supports(ICommand command) {
        return false;
    }

    @Override
    public String getScheduleString() {
        StringBuilder sb = new StringBuilder();
        // FLUENT prints no type name because its text starts with "Every:". Every other type
        // starts with its enum name, so ON_START and ON_IDLE render as just that name.
        if (scheduleType != ScheduleType.FLUENT)
            sb.append(scheduleType);
        if (scheduleType == ScheduleType.ONE_TIME) {
            sb.append(" at: ").append(oneTimeSchedule.getDate()).append(" ").append(oneTimeSchedule.getTime());
        }
        else if (scheduleType == ScheduleType.FLUENT) {
            sb.append("Every: ").append(recurringSchedule.getEveryNth()).append(" ").append(recurringSchedule.getScheduleType());
            switch (recurringSchedule.getScheduleType())
            {
                case WEEK: {
                    // A weekly part can hold a single TimePeriod or a list of weekdays. If
                    // getTimePeriod is not a TimePeriod, null included, the weekday list is
                    // printed joined with commas.
                    if (recurringSchedule.getWeeklySchedule().getTimePeriod() instanceof TimePeriod) {
                        sb.append(" ON ").append(recurringSchedule.getWeeklySchedule().getTimePeriod());
                    }
                    else {
                        sb.append(" ON ").append(String.join(",", recurringSchedule.getWeeklySchedule().getWeekDays().stream().map(x->x.toString()).collect(Collectors.toList())));
                    }
                } break;
                case MONTH: {
                    // Prints the monthly recurrency type, which getSQLValues treats as either a
                    // day number or a RelativeFrequency, followed by the time of month.
                    sb.append(" ON ").append(recurringSchedule.getMonthySchedule().getRecurrencyType())
                            .append(" ").append(recurringSchedule.getMonthySchedule().getTimeOfMonth());
                } break;
            }
            // The daily part is appended after the date pattern. ONE_TIME reads the single time,
            // and EVERY_NTH reads the interval, unit and window.
            switch (recurringSchedule.getDailySubType())
            {
                case EVERY_NTH: {
                    DailyRecurringTimeSchedule tr = recurringSchedule.getDailyRecurringTimeSchedule();
                    sb.append(" every ").append(tr.getEveryNth())
                            .append(" ").append(tr.getEveryNthType())
                            .append(" between: ").append(tr.getStart())
                            .append(" and ").append(tr.getEnd());
                } break;
                case ONE_TIME: {
                    sb.append(" at ").append(recurringSchedule.getDailyOneTimeSchedule().getTime());
                } break;
            }
        }

        return sb.toString();
    }

    @Override
    public LocalDateTime getNextRun() {
        return null;
    }

    @Override
    public LocalDateTime getLastRun() {
        return null;
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(ScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    public String getScheduleGUID() {
        return scheduleGUID;
    }

    public void setScheduleGUID(String scheduleGUID) {
        this.scheduleGUID = scheduleGUID;
    }

    /**
     * Starts from the ScheduleToSQL defaults and overwrites only the fields the chosen type needs.
     * The freq_type codes are 1 for one time, 4 for daily, 8 for weekly, 16 for monthly by day, 32
     * for monthly relative, 64 for on start and 128 for on idle.
     */
    public ScheduleToSQL getSQLValues() {
        ScheduleToSQL ret = new ScheduleToSQL();
        switch (scheduleType) {
            case ON_IDLE: ret.freq_type = 128; break;
            case ON_START: ret.freq_type = 64; break;
        // A one-time run needs only its date and time, packed by the helpers; the other fields
        // keep their defaults.
        case ONE_TIME: {
            ret.freq_type = 1;
            ret.active_start_date = getIntFromDate(oneTimeSchedule.getDate());
            ret.active_start_time = getIntFromTime(oneTimeSchedule.getTime());
        } break;
        case FLUENT: {
            switch (recurringSchedule.getScheduleType()) {
                // For daily patterns the every-N-days count goes into freq_interval, and
                // freq_recurrence_factor stays 1.
                case DAY: {
                    ret.freq_type = 4;
                    ret.freq_interval = recurringSchedule.getEveryNth();
                } break;
                case WEEK:
                {
                    // For weekly patterns freq_interval comes from the weekly schedule, and the
                    // every-N-weeks count goes into freq_recurrence_factor.
                    ret.freq_type = 8;
                    ret.freq_interval = recurringSchedule.getWeeklySchedule().getFreqInterval();
                    ret.freq_recurrence_factor = recurringSchedule.getEveryNth();
                } break;
                case MONTH:
                    // A RelativeFrequency recurrency type selects 32. Anything else selects 16 and
                    // is then cast to Integer as a day number, so it must be an Integer or the
                    // cast throws ClassCastException.
                    ret.freq_type = recurringSchedule.getMonthySchedule().getRecurrencyType() instanceof RelativeFrequency ? 32: 16;
                    ret.freq_recurrence_factor = recurringSchedule.getEveryNth();
                    if (ret.freq_type == 16) {
                        ret.freq_interval = ((Integer) recurringSchedule.getMonthySchedule().getRecurrencyType());
                    } else {
                        ret.freq_relative_interval = ((RelativeFrequency) recurringSchedule.getMonthySchedule().getRecurrencyType()).getFromRelativeFrequency();
                        // The day position is 1-based in this fixed list: SUNDAY gives 1, SATURDAY
                        // 7, DAY 8, WEEK 9 and WEEKEND_DAY 10. A TimePeriod not in the list, such
                        // as MONDAY_TO_FRIDAY, gets -1 from indexOf and so gives 0. A THIRD
                        // recurrency type writes 4 to freq_relative_interval.
                        ret.freq_interval = Arrays.asList(TimePeriod.SUNDAY, TimePeriod.MONDAY, TimePeriod.TUESDAY, TimePeriod.WEDNESDAY, TimePeriod.THURSDAY, TimePeriod.FRIDAY, TimePeriod.SATURDAY, TimePeriod.DAY, TimePeriod.WEEK, TimePeriod.WEEKEND_DAY).indexOf(recurringSchedule.getMonthySchedule().getTimeOfMonth()) + 1;
                    }
            }

            // Every recurring pattern takes its start date here, so startDate must be set. Without
            // ending, the end date stays 99991231 whatever endDate holds.
            ret.active_start_date = getIntFromDate(recurringSchedule.getStartDate());
            ret.active_end_date = recurringSchedule.isEnding() ? getIntFromDate(recurringSchedule.getEndDate()) : 99991231;

            switch (recurringSchedule.getDailySubType()) {
                case ONE_TIME: {
                    // A single daily time sets only the start time; active_end_time keeps 235959.
                    ret.freq_subday_type = 1;
                    ret.active_start_time = getIntFromTime(recurringSchedule.getDailyOneTimeSchedule().getTime());
                } break;
                case EVERY_NTH: {
                    // The unit codes are SECOND 2, MINUTE 4 and HOUR 8. Any other TimePeriod
                    // leaves freq_subday_type at 0, while the interval and window are still
                    // written. For example, every 15 MINUTE from 08:00 to 17:30 gives type 4,
                    // interval 15, start 80000 and end 173000.
                    switch (recurringSchedule.getDailyRecurringTimeSchedule().getEveryNthType()) {
                        case SECOND: {
                            ret.freq_subday_type = 2;
                        } break;
                        case MINUTE: {
                            ret.freq_subday_type = 4;
                        } break;
                        case HOUR: {
                            ret.freq_subday_type = 8;
                        } break;
                    }
                    ret.freq_subday_interval = recurringSchedule.getDailyRecurringTimeSchedule().getEveryNth();
                    ret.active_start_time = getIntFromTime(recurringSchedule.getDailyRecurringTimeSchedule().getStart());
                    ret.active_end_time = getIntFromTime(recurringSchedule.getDailyRecurringTimeSchedule().getEnd());
                }
            }
        }
        }
        return ret;
    }

    /**
     * Splits the decimal digits into hours, minutes and seconds, so 130509 becomes 13:05:09. A
     * value such as 75 yields 75 seconds, and LocalTime.of throws DateTimeException.
     */
    public static LocalTime getTimeFromInt(int timeInt) {

        return LocalTime.of(timeInt/100/100, (timeInt/100)%100, timeInt%100);
    }

    /**
     * Uses the same scheme, year*10000 + month*100 + day. A month or day out of range makes
     * LocalDate.of throw DateTimeException.
     */
    public static LocalDate getDateFromInt(int dateInt) {

        return LocalDate.of(dateInt/100/100, (dateInt/100)%100, (dateInt%100));
    }

    /**
     * Inverse of getDateFromInt; a null date throws NullPointerException.
     */
    public static int getIntFromDate(LocalDate ld) {
        return ld.getYear()*100*100+ld.getMonthValue()*100+ld.getDayOfMonth();
    }

    /**
     * Leading zeros vanish, so 08:00 packs to 80000 and 09:30:00 to 93000. The value must be read
     * as a number, not as text.
     */
    public static int getIntFromTime(LocalTime lt) {
        return lt.getHour() * 100 * 100 + lt.getMinute() * 100 + lt.getSecond();
    }

    /**
     * Plain public holder whose defaults survive wherever getSQLValues writes nothing. The default
     * 235959 for active_end_time is 23:59:59 in the packed time format.
     */
    public static class ScheduleToSQL {
        public Integer freq_type = 0;
        public Integer freq_interval = 1;
        public Integer freq_subday_type = 0;
        public Integer freq_subday_interval = 0;
        public Integer freq_relative_interval = 0;
        public Integer freq_recurrence_factor = 1;
        public Integer active_start_date = 0;
        public Integer active_end_date = 99991231;
        public Integer active_start_time = 0;
        public Integer active_end_time = 235959;
    }
}
