/*
 * Loads the SQL Agent steps and schedules of one job from msdb and replaces the job's step and
 * schedule lists with them. execute sends one batch that yields four result sets in order: step
 * rows from sp_help_jobstep, its return value, schedule rows from sp_help_jobschedule, then that
 * return value. The callback picks a handler by result set number: getSteps and getSchedule turn
 * rows into SQLServerJobStep and SQLServerSchedule objects, and checkReturn vets each return
 * value. Every problem is recorded as a failure in the returned CommandResult rather than thrown.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.commands;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.jobs.CommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJob;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerRunner;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.DailyOneTimeSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.DailyRecurringTimeSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.DailySchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.FrequencyType;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.MonthlySchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.OneTimeSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.RecurringSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.RelativeFrequency;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.ScheduleType;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.TimePeriod;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.WeeklySchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.SQLServerJobStep;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.StepAction;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.Subsystem;
import com.torvirix.filerunner.view.activity.SQLRunner;
import com.torvirix.filerunner.view.jobs.IJobObject;
import com.torvirix.filerunner.view.jobs.IJobSchedule;
import com.torvirix.filerunner.view.jobs.IJobStep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class LoadJobDetailsCommand extends AJobCommand {
    /**
     * An active_end_date below this marks the schedule as ending; a null end date or one equal to
     * this leaves it open-ended.
     */
    public static final int NO_END_DATE   = 99991231;
    public static final int MAX_END_TIME  = 235959;

    /**
     * Matched against the freq_type column in getSchedule; FREQ_MONTHLY2 is the relative monthly
     * form that uses freq_relative_interval.
     */
    public static final int FREQ_ONE_TIME = 1;
    public static final int FREQ_DAILY    = 4;
    public static final int FREQ_WEEKLY   = 8;
    public static final int FREQ_MONTHLY  = 16;
    public static final int FREQ_MONTHLY2 = 32;
    public static final int FREQ_ON_START = 64;
    public static final int FREQ_ON_IDLE  = 128;

    /**
     * Matched against freq_subday_type to choose how often the schedule fires within a day.
     */
    public static final int AT_SPECIFIC_TIME = 0x1;
    public static final int EVERY_X_SECOND   = 0x2;
    public static final int EVERY_X_MINUTE   = 0x4;
    public static final int EVERY_X_HOUR     = 0x8;

    public LoadJobDetailsCommand() {

    }

    /**
     * Reloads steps and schedules for job; subsystems is the list of known subsystems that step
     * rows are matched against by name.
     */
    public ICommandResult<IJobObject> execute(Database serverDatabase, SQLServerJob job,
                                              List<Subsystem> subsystems) {
        CommandResult result = new CommandResult();
        // single quotes in the job id are doubled so it stays inside the SQL string literal
        try (SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"),
                "declare @retval int\nexec @retval = sp_help_jobstep @job_id = '"
                        + String.valueOf(job.getNativeId()).replace("'", "''")
                        + "'\nselect @retval AS [retval]\n"
                        + "exec @retval = sp_help_jobschedule @job_id = '"
                        + String.valueOf(job.getNativeId()).replace("'", "''")
                        + "',  @include_description = 1\nselect @retval AS [retval]\n")) {
            // Rows are gathered into these lists first, so the job's own lists are only replaced
            // once a result set has been read without throwing.
            List<IJobStep> jobSteps = new ArrayList<>();
            List<IJobSchedule> jobSchedules = new ArrayList<>();
            // count is the position of the current result set within the batch, starting at 1 for
            // the step rows, so the case numbers must follow the order of statements in the
            // script.
            runner.runQuery((rs, count) -> {
                try {
                    switch (count) {
                        case 1:
                            getSteps(job, rs, jobSteps, subsystems);
                            // Clearing comes after getSteps returns, so a SQLException part way
                            // through the rows leaves the job's previous steps untouched.
                            job.getSteps().clear();
                            job.getSteps().addAll(jobSteps);
                            break;
                        case 2:
                            // This return only leaves the callback for the current result set; it
                            // does not stop the runner from passing on later ones.
                            if (!checkReturn(rs, job, result))
                                return;
                            break;
                        case 3:
                            getSchedule(job, rs, jobSchedules);
                            job.getSchedules().clear();
                            job.getSchedules().addAll(jobSchedules);
                            break;
                        case 4:
                            if (!checkReturn(rs, job, result))
                                return;
                            break;
                    }

                    // The helpers above have already advanced rs, so this loop sees only rows they
                    // left unread; after getSteps or getSchedule none remain.
                    while (rs.next()) {
                        int returnValue = rs.getInt("retval");
                        if (rs.wasNull()) {
                            result.addFailureResult(job, "Retval null, something wrong when " +
                                    "fetching result", null);
                        } else if (returnValue != 0) {
                            result.addFailureResult(job, "Job delete failed with error code:" +
                                    returnValue, null);
                        } else {
                            result.addOkResult(job);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while reading a result set is stored as a failure for the job
                    // instead of propagating out of the callback.
                    result.addFailureResult(job, "Failed while fetching job deleted status", ex);
                }
            }, ex -> {
                // Called by the runner with errors from executing the batch itself.
                result.addFailureResult(job, "Failed while executing job stop", ex);
            });
        } catch (Exception ex) {
            // Covers failures while building or closing the runner, including those thrown by the
            // resource's close.
            result.addFailureResult(job, "Failed while setting up job runner", ex);
        }
        return result;
    }

    /**
     * Turns each schedule row into a SQLServerSchedule and appends it to jobSchedules; a row whose
     * freq_type matches no constant is still added, with no schedule type set.
     */
    private void getSchedule(SQLServerJob job, ResultSet rs,
                             List<IJobSchedule> jobSchedules) throws SQLException {
        while (rs.next()) {
            SQLServerSchedule schedule = new SQLServerSchedule();
            schedule.setScheduleId(rs.getInt("schedule_id"));
            schedule.setScheduleName(rs.getString("schedule_name"));
            schedule.setEnabled(rs.getBoolean("enabled"));
            int freq_type = rs.getInt("freq_type");
            int freq_interval = rs.getInt("freq_interval");
            int freq_subday_type = rs.getInt("freq_subday_type");
            int freq_subday_interval = rs.getInt("freq_subday_interval");
            int freq_relative_interval = rs.getInt("freq_relative_interval");
            int freq_recurrence_factor = rs.getInt("freq_recurrence_factor");
            // getInt returns 0 for SQL NULL, so wasNull must be checked right after each read to
            // tell a real 0 from a missing value.
            Integer active_start_date = rs.getInt("active_start_date");
            if (rs.wasNull()) active_start_date = null;
            Integer active_end_date = rs.getInt("active_end_date");
            if(rs.wasNull()) active_end_date = null;
            Integer active_start_time = rs.getInt("active_start_time");
            if(rs.wasNull()) active_start_time = null;
            Integer active_end_time = rs.getInt("active_end_time");
            if(rs.wasNull()) active_end_time = null;
            Timestamp dateCreated = rs.getTimestamp("date_created");
            String scheduleDesc = rs.getString("schedule_description");
            Integer nextRunDate = rs.getInt("next_run_date");
            if(rs.wasNull()) nextRunDate = null;
            Integer nextRunTime = rs.getInt("next_run_time");
            if(rs.wasNull()) nextRunTime = null;
            String scheduleUID = rs.getString("schedule_uid");
            int jobCount = rs.getInt("job_count");
            schedule.setScheduleGUID(scheduleUID);
            // Fresh objects are built for every row; recurringSchedule is attached to the schedule
            // only for the daily, weekly and monthly frequency types.
            RecurringSchedule recurringSchedule = new RecurringSchedule();
            MonthlySchedule monthySchedule = new MonthlySchedule();
            DailyRecurringTimeSchedule dailyRecurringTimeSchedule =
                    new DailyRecurringTimeSchedule();
            // Built and filled for every row, but only attached when freq_subday_type is one of
            // the every-X kinds; its period type is reset there.
            dailyRecurringTimeSchedule.setEveryNth(freq_subday_interval);
            dailyRecurringTimeSchedule.setEveryNthType(TimePeriod.SECOND);
            dailyRecurringTimeSchedule.setStart(active_start_time != null ?
                    SQLServerSchedule.getTimeFromInt(active_start_time) : null);
            dailyRecurringTimeSchedule.setEnd(active_end_time != null ?
                    SQLServerSchedule.getTimeFromInt(active_end_time) : null);
            recurringSchedule.setStartDate(active_start_date != null ?
                    SQLServerSchedule.getDateFromInt(active_start_date) : null);
            recurringSchedule.setEndDate(active_end_date != null ?
                    SQLServerSchedule.getDateFromInt(active_end_date) : null);
            // Example: an end date equal to NO_END_DATE gives false, any smaller value gives true,
            // and null gives false.
            recurringSchedule.setEnding(active_end_date != null && active_end_date < NO_END_DATE);
            switch (freq_type) {
                case FREQ_ONE_TIME:
                    schedule.setScheduleType(ScheduleType.ONE_TIME);
                    OneTimeSchedule oneTimeSchedule = new OneTimeSchedule();
                    schedule.setOneTimeSchedule(oneTimeSchedule);
                    oneTimeSchedule.setDate(active_start_date != null ?
                            SQLServerSchedule.getDateFromInt(active_start_date) : null);
                    oneTimeSchedule.setTime(active_start_time != null ?
                            SQLServerSchedule.getTimeFromInt(active_start_time) : null);
                    break;
                case FREQ_ON_START:
                    schedule.setScheduleType(ScheduleType.ON_START);
                    break;
                case FREQ_ON_IDLE:
                    schedule.setScheduleType(ScheduleType.ON_IDLE);
                    break;
                case FREQ_DAILY:
                    // Daily schedules take their repeat count from freq_interval, unlike weekly
                    // and monthly, which use freq_recurrence_factor.
                    schedule.setRecurringSchedule(recurringSchedule);
                    DailySchedule dailySchedule = new DailySchedule();
                    recurringSchedule.setScheduleType(ScheduleType.DAY);
                    recurringSchedule.setDailySchedule(dailySchedule);
                    schedule.setScheduleType(ScheduleType.FLUENT);
                    recurringSchedule.setEveryNth(freq_interval);
                    break;
                case FREQ_WEEKLY:
                    schedule.setRecurringSchedule(recurringSchedule);
                    schedule.setScheduleType(ScheduleType.FLUENT);
                    WeeklySchedule weeklySchedule = new WeeklySchedule();
                    recurringSchedule.setScheduleType(ScheduleType.WEEK);
                    recurringSchedule.setWeeklySchedule(weeklySchedule);
                    weeklySchedule.setFromFreq_interval(freq_interval);
                    // For weekly schedules freq_interval carries the days, so the repeat count
                    // comes from freq_recurrence_factor.
                    recurringSchedule.setEveryNth(freq_recurrence_factor);
                    break;
                case FREQ_MONTHLY:
                    schedule.setRecurringSchedule(recurringSchedule);
                    schedule.setScheduleType(ScheduleType.FLUENT);
                    recurringSchedule.setScheduleType(ScheduleType.MONTH);
                    recurringSchedule.setMonthySchedule(monthySchedule);
                    recurringSchedule.setEveryNth(freq_recurrence_factor);
                    monthySchedule.setRecurrencyType(freq_interval);
                    monthySchedule.setTimeOfMonth(TimePeriod.DAY);
                    break;
                // Relative monthly: freq_relative_interval picks which occurrence and
                // freq_interval picks the kind of day.
                case FREQ_MONTHLY2:
                    schedule.setRecurringSchedule(recurringSchedule);
                    schedule.setScheduleType(ScheduleType.FLUENT);
                    recurringSchedule.setScheduleType(ScheduleType.MONTH);
                    recurringSchedule.setMonthySchedule(monthySchedule);
                    recurringSchedule.setEveryNth(freq_recurrence_factor);
                    monthySchedule.setRecurrencyType(RelativeFrequency.getRelativeFrequency
                            (freq_relative_interval));
                    TimePeriod p = null;
                    // freq_interval 1 to 7 map to Sunday through Saturday and 8 to 10 to day,
                    // weekday and weekend day; any other value leaves p null.
                    switch (freq_interval) {
                        case 0x1: p = TimePeriod.SUNDAY; break;
                        case 0x2: p = TimePeriod.MONDAY; break;
                        case 0x3: p = TimePeriod.TUESDAY; break;
                        case 0x4: p = TimePeriod.WEDNESDAY; break;
                        case 0x5: p = TimePeriod.THURSDAY; break;
                        case 0x6: p = TimePeriod.FRIDAY; break;
                        case 0x7: p = TimePeriod.SATURDAY; break;
                        case 0x8: p = TimePeriod.DAY; break;
                        case 0x9: p = TimePeriod.WEEK_DAY; break;
                        case 0xa: p = TimePeriod.WEEKEND_DAY; break;
                    }
                    monthySchedule.setTimeOfMonth(p);
                    break;
            }
            // Runs for every frequency type, so one-time, on-start and on-idle rows also fill
            // recurringSchedule, which stays unattached for them.
            switch (freq_subday_type) {
                case AT_SPECIFIC_TIME:
                    // The single daily run time reuses active_start_time.
                    recurringSchedule.setDailySubType(FrequencyType.ONE_TIME);
                    DailyOneTimeSchedule dailyOneTimeSchedule = new DailyOneTimeSchedule();
                    recurringSchedule.setDailyOneTimeSchedule(dailyOneTimeSchedule);
                    dailyOneTimeSchedule.setTime(active_start_time != null ?
                            SQLServerSchedule.getTimeFromInt(active_start_time) : null);
                    break;
                case EVERY_X_SECOND:
                    recurringSchedule.setDailySubType(FrequencyType.EVERY_NTH);
                    recurringSchedule.setDailyRecurringTimeSchedule(dailyRecurringTimeSchedule);
                    dailyRecurringTimeSchedule.setEveryNthType(TimePeriod.SECOND);
                    break;
                case EVERY_X_MINUTE:
                    recurringSchedule.setDailySubType(FrequencyType.EVERY_NTH);
                    recurringSchedule.setDailyRecurringTimeSchedule(dailyRecurringTimeSchedule);
                    dailyRecurringTimeSchedule.setEveryNthType(TimePeriod.MINUTE);
                    break;
                case EVERY_X_HOUR:
                    recurringSchedule.setDailySubType(FrequencyType.EVERY_NTH);
                    recurringSchedule.setDailyRecurringTimeSchedule(dailyRecurringTimeSchedule);
                    dailyRecurringTimeSchedule.setEveryNthType(TimePeriod.HOUR);
                    break;
            }
            jobSchedules.add(schedule);
        }
    }

    /**
     * Turns each row of sp_help_jobstep into a SQLServerJobStep and appends it to jobSteps.
     */
    private void getSteps(SQLServerJob job, ResultSet rs, List<IJobStep> jobSteps,
                          List<Subsystem> subsystems) throws SQLException {
        while (rs.next()) {
            SQLServerJobStep ss = new SQLServerJobStep();
            // The step is added before its fields are set, so a read error on a later column
            // leaves a partly filled step in jobSteps.
            jobSteps.add(ss);
            int stepNumber = rs.getInt("step_id");
            ss.setStepNumber(stepNumber);
            // Number and name are stored both as current and as original values, which start out
            // equal.
            ss.setStepNumberOriginal(stepNumber);
            ss.setJobId(job.getNativeId());
            // Every step loaded here gets this same literal step id.
            ss.setStepId("fromdb");
            String stepName = rs.getString("step_name");
            ss.setStepName(stepName);
            ss.setStepNameOriginal(stepName);
            String subsystem = rs.getString("subsystem");
            // Uses the known subsystem with the same name when there is one, otherwise a new
            // Subsystem holding that name and an empty second value; orElse builds that object
            // even when a match exists.
            ss.setSubsystem(subsystems.stream().filter(f -> f.getName().equals(subsystem))
                    .findAny().orElse(new Subsystem(subsystem, "")));
            ss.setCommand(rs.getString("command"));
            ss.setFlags(rs.getInt("flags"));
            // Each action pairs an action code with the step id it refers to.
            ss.setOnSuccess(new StepAction(rs.getInt("on_success_action"),
                    rs.getInt("on_success_step_id")));
            ss.setOnFailure(new StepAction(rs.getInt("on_fail_action"),
                    rs.getInt("on_fail_step_id")));
            ss.setDatabase(rs.getString("database_name"));
            ss.setUserName(rs.getString("database_user_name"));
            ss.setRetryAttempts(rs.getInt("retry_attempts"));
            ss.setRetryInterval(rs.getInt("retry_interval"));
            ss.setOutputFileName(rs.getString("output_file_name"));
        }
    }

    /**
     * Reads the single return value row; true only when a row exists and its retval is non-null
     * and 0, otherwise a failure is recorded and false is returned.
     */
    private boolean checkReturn(ResultSet rs, SQLServerJob job, CommandResult result)
            throws SQLException {
        // A result set with no rows means the procedure's return value never arrived.
        if(!rs.next()) {
            result.addFailureResult(job, "Cannot fetch retval", null);
            return false;
        }
        int returnValue = rs.getInt("retval");
        if (rs.wasNull()) {
            result.addFailureResult(job, "Retval null, something wrong when fetching result", null);
            return false;
        } else if (returnValue != 0) {
            result.addFailureResult(job, "Job delete failed with error code:" +
                    returnValue, null);
            return false;
        }
        return true;
    }
}
