/*
 * Saves SQL Server Agent jobs by building one script per job from SQL templates and running it in
 * the msdb database, then running a second script for the job's schedules. Before the script is
 * built, the steps are renumbered to 1..n, "go to step" targets are moved to follow them, and each
 * step number is classed as add, update or delete. The prepared-statement callback binds
 * parameters in exactly the order the fragments were appended, so both loops must stay in step.
 * The first run stores the returned job id on the job before the schedule script, which embeds
 * that id, is built.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.commands;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.completion.ADBCompletionProvider;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.SQLBuilder;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.SQLScriptBuilder;
import com.torvirix.filerunner.sql.sqlserver.jobs.CommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJob;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerRunner;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.SQLServerJobStep;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.StepAction;
import com.torvirix.filerunner.view.activity.SQLRunner;
import com.torvirix.filerunner.view.jobs.IJobObject;
import com.torvirix.filerunner.view.jobs.IJobStep;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SaveCommand extends AJobCommand {
    /**
     * Job and step templates bound through prepared-statement placeholders: one job start and end
     * per job, one step fragment per step number and one name-remap fragment per temporarily
     * renamed step.
     */
    private static final String SAVE_JOB_COMMAND                = readQueryString("sqlserver_job_save.sql");
    private static final String SAVE_JOB_END_COMMAND            = readQueryString("sqlserver_job_end.sql");
    private static final String SAVE_JOBSTEP_ADD_COMMAND        = readQueryString("sqlserver_jobstep_save_add.sql");
    private static final String SAVE_JOBSTEP_UPDATE_COMMAND     = readQueryString("sqlserver_jobstep_save_update.sql");
    private static final String SAVE_JOBSTEP_DELETE_COMMAND     = readQueryString("sqlserver_jobstep_save_delete.sql");
    private static final String SAVE_JOBSTEP_NAME_UPDATE_COMMAND= readQueryString("sqlserver_jobstep_name_remap.sql");
    
    /**
     * Schedule templates, filled with literal values by SQLScriptBuilder instead of bound
     * parameters.
     */
    private final static String SCHEDULE_START   = readQueryString("sqlserver_schedule_start.sql");
    private final static String SCHEDULE_END     = readQueryString("sqlserver_schedule_end.sql");
    private final static String SCHEDULE_ADD     = readQueryString("sqlserver_schedule_add.sql");
    private final static String SCHEDULE_UPDATE  = readQueryString("sqlserver_schedule_update.sql");
    private final static String SCHEDULE_DETACH  = readQueryString("sqlserver_schedule_detach.sql");
    private final static String SCHEDULE_ATTACH  = readQueryString("sqlserver_schedule_attach.sql");

    @Override
    public ICommandResult<IJobObject> execute(final Database serverDatabase, final IJobObject job) {
        // A single job goes through the list path, so both paths yield the same result handling.
        return execute(serverDatabase, Arrays.asList(job));
    }

    /*
     * Steps are processed in two rounds. The first round renumbers the steps to 1..n,
     * records which numbers were remapped and, per original step name, the highest
     * step number using that name. The second round points "go to step" actions at
     * the remapped numbers.
     * Steps whose name is still claimed by a higher step number get a temporary
     * unique name, which is set back once all steps are in place.
     */
    
    @Override 
    public ICommandResult<IJobObject> execute(final Database serverDatabase, final List<IJobObject> jobs){
        // One result object collects entries for every job, from both the job run and the schedule
        // run.
        final CommandResult result = new CommandResult();
        
        jobaddloop: for(final IJobObject job : jobs){
            final SQLServerJob sqlServerJob = (SQLServerJob)job;
            SQLBuilder sb = new SQLBuilder();
            sb.append(SAVE_JOB_COMMAND);
                        
            // Maps an old step number to its new position, holding only steps whose number
            // changed.
            final Map<Integer, Integer> stepReMap = new HashMap<>();
            // Maps a wrapped step name to the highest step number seen holding that name, old or
            // new; a step numbered below that value gets a temporary name.
            final Map<ADBCompletionProvider.Wrapee, Integer> uniqueStepsWhichNeedsRename =  new HashMap<>();
            // Number of steps after saving, so 1..maxStepId exist once the script has run.
            int maxStepId = 0;
            // Highest step number that exists on the server, including removed steps, so the gap
            // above maxStepId can be deleted.
            int maxStepIdOld = 0;
            
            for(int round=0;round<2;round++){
                //Iterate through removed steps and find the largest original step number
                
                if(round == 1){
                    // Removed steps are handled in round 1, after round 0 has fixed maxStepId.
                    for(IJobStep removedStep : sqlServerJob.getJobStepsRemoved()){
                        SQLServerJobStep step = (SQLServerJobStep)removedStep;
                        maxStepIdOld = Math.max(maxStepIdOld, step.getStepNumberOriginal());
                        
                        // A removed step above the new last number is deleted only after all
                        // updates and adds, so its name stays taken until then and is recorded
                        // here.
                        if(step.getStepNumber() > maxStepId){
                            ADBCompletionProvider.Wrapee rm = new ADBCompletionProvider.Wrapee(step.getStepNameOriginal());
                            Integer ix = uniqueStepsWhichNeedsRename.get(rm);
                            if(ix == null || ix < step.getNumber())
                                uniqueStepsWhichNeedsRename.put(rm, step.getNumber());
                        }
                    }
                }
                
                for(int i=0;i<sqlServerJob.getSteps().size();i++){

                    SQLServerJobStep step = (SQLServerJobStep)sqlServerJob.getSteps().get(i);
                    
                    //Fix steps to use correct nr
                    //Make sure all steps have the following nr 1,2,3,4,5
                    if(round == 0){
                        //Make sure we are going in ascending line
                        if(step.getStepNumber() != (i+1)){
                            // Example: steps held as [3,1,2] give the remaps 3→1, 1→2 and 2→3.
                            stepReMap.put(step.getStepNumber(), i + 1);
                            step.setStepNumber(i + 1);
                        }
                        
                        maxStepId = Math.max(maxStepId, step.getStepNumber());
                        maxStepIdOld = Math.max(maxStepIdOld, step.getStepNumberOriginal());
                        
                        // Keyed by the name that StringUtils.isBlank picks from the original and
                        // current names, so a step keeps the name it holds on the server.
                        ADBCompletionProvider.Wrapee rm = new ADBCompletionProvider.Wrapee(StringUtils.isBlank(step.getStepNameOriginal(), step.getStepName())); //Remap the original
                        Integer ix = uniqueStepsWhichNeedsRename.get(rm);
                        
                        // Example: swapping steps "A" (1) and "B" (2) records B→max(1,2)=2 and
                        // A→max(2,1)=2.
                        int maxInt = Math.max(step.getStepNumber(), step.getStepNumberOriginal());
                        if(ix == null || ix < maxInt)
                                uniqueStepsWhichNeedsRename.put(rm, maxInt);
                        
                    }else{
                        StepAction s1, s2;
                        s1 = step.getOnFailure();
                        s2 = step.getOnSuccess();
                        // Targets are remapped only in round 1, once round 0 has recorded every
                        // renumbering, including steps after this one.
                        if(s1.getType() == StepAction.ActionType.GO_TO_STEP_X){
                            Integer thisStep = stepReMap.get(s1.getStepTo());
                            if(thisStep != null)
                                s1.setStepTo(thisStep);
                        }
                        
                        if(s2.getType() == StepAction.ActionType.GO_TO_STEP_X){
                            Integer thisStep = stepReMap.get(s2.getStepTo());
                            if(thisStep != null)
                                s2.setStepTo(thisStep);
                        }
                    }
                }
            }
            
            // Example: 5 steps on the server and 3 now gives updates for 1–3 and deletes for 4–5;
            // 2 on the server and 4 now gives updates for 1–2 and adds for 3–4.
            for(int stepId=1;stepId<=Math.max(maxStepId, maxStepIdOld);stepId++){
                if(stepId > maxStepId){
                    //Delete step
                    sb.append(SAVE_JOBSTEP_DELETE_COMMAND);
                }else
                if(stepId > maxStepIdOld){
                    //insert
                    sb.append(SAVE_JOBSTEP_ADD_COMMAND);
                }else{
                    //Update
                    sb.append(SAVE_JOBSTEP_UPDATE_COMMAND);
                }
            }

            
            //Set back the names of steps that got a temporary unique name
            for(var step : sqlServerJob.getSteps()){
                var s1 = (SQLServerJobStep)step;
                
                ADBCompletionProvider.Wrapee rm = new ADBCompletionProvider.Wrapee(s1.getStepName());
                Integer ix = uniqueStepsWhichNeedsRename.get(rm);
                // In the swap example, "B" at 1 has a recorded 2 > 1, so it gets a temporary name
                // that is set back here; "A" at 2 does not (2 > 2 is false). The same test is
                // repeated when binding, so fragments and parameters match.
                if(ix != null && ix > s1.getStepNumber()){
                    sb.append(SAVE_JOBSTEP_NAME_UPDATE_COMMAND);
                }
            }
            
            // The start step follows its step's new number; a start step that did not move keeps
            // its id.
            if(stepReMap.containsKey(sqlServerJob.getStartStepId())){
                sqlServerJob.setStartStepId(stepReMap.get(sqlServerJob.getStartStepId()));
            }
            
            
            sb.append(SAVE_JOB_END_COMMAND);
            
            final int maxSid = maxStepId;
            final int maxSidOld = maxStepIdOld;
            
            // The script runs against msdb, and any uncommitted transaction is rolled back if it
            // fails.
            try(final SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"), sb.build())){
                final SQLOptions options = new SQLOptions.Builder()
                        .parseOnly(false)
                        .rollbackAllUncommitedTransactions(true)
                        .prepareStatement((stmtID, stmt) -> {
                            PreparedStatement ps = (PreparedStatement)stmt;
                            int param = 1;
                            // Parameters for the job start template: native id, start step, name
                            // and enabled flag.
                            ps.setString(param++,   sqlServerJob.getNativeId());
                            ps.setInt(param++,      sqlServerJob.getStartStepId());
                            for(int step=0;step<1;step++){
                                ps.setString(param++,   sqlServerJob.getName());
                                ps.setBoolean(param++,  sqlServerJob.isEnabled());
                            }
                            
                            //Parameters for every step command
                            for(int stepId = 1;stepId<=Math.max(maxSid, maxSidOld);stepId++){
                                if(stepId > maxSid){
                                    //Delete steps no longer in use
                                    param = setStepParameter(sqlServerJob, ps, param, maxSidOld-(stepId - maxSid-1), null, true, false);
                                } else {
                                    // Steps were renumbered to their list position, so step number
                                    // stepId sits at index stepId-1.
                                    final SQLServerJobStep step = (SQLServerJobStep) sqlServerJob.getSteps().get(stepId-1);
                                    // Normalized just before its values are read for binding.
                                    step.normalize();
                                    
                                    final ADBCompletionProvider.Wrapee rm = new ADBCompletionProvider.Wrapee(step.getStepName());
                                    final Integer ix = uniqueStepsWhichNeedsRename.get(rm);
                                    param =  setStepParameter(sqlServerJob, ps, param, stepId, step, false, ix != null && ix > step.getStepNumber());
                                }
                            }
                            
                            // Same iteration and test as the name-remap fragment loop, binding the
                            // step number and real name each fragment needs.
                            for(IJobStep sx : sqlServerJob.getSteps()){
                                var s1 = (SQLServerJobStep)sx;
                                
                                ADBCompletionProvider.Wrapee rm = new ADBCompletionProvider.Wrapee(s1.getStepName());
                                Integer ix = uniqueStepsWhichNeedsRename.get(rm);
                                if(ix != null && ix > s1.getStepNumber()){
                                    ps.setInt(param++,      s1.getStepNumber());
                                    ps.setString(param++,   s1.getStepName());
                                }
                            }
                            
                            //Job name and enabled flag for the end command
                            
                            ps.setString(param++,   sqlServerJob.getName());
                            ps.setBoolean(param++,  sqlServerJob.isEnabled());
                        }).build();
                
                runner.runQuery((rs, affectedRows) -> {
                    try {
                        // Only the first row is read; a script that returns no row adds no result
                        // for this job.
                        if(rs.next()){
                            String jobUID = rs.getString("jobId");
                            int returnValue = rs.getInt("retval");
                            // wasNull is checked after getInt because a SQL NULL retval reads as
                            // 0.
                            if(rs.wasNull()){
                                result.addFailureResult(job, "Retval null, something wrong when fetching result", null);
                            }else{
                                if(returnValue != 0){
                                    result.addFailureResult(job, "Job save failed with error code:"+returnValue, null);
                                }else{
                                    // The returned id is stored so the schedule script, built
                                    // after this run, refers to the saved job.
                                    sqlServerJob.setNativeId(jobUID);
                                    result.addOkResult(job);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.addFailureResult(job, "Failed while fetching job save status", e);
                    }
                }, (error) -> {
                    error.printStackTrace();
                    result.addFailureResult(job, "Failed while executing job save", error);
                    
                }, options);
                
            }catch(Exception e1){
                result.addFailureResult(job, "Failed while setting up job runner", e1);
            }
            
            //Start editing schedules....
            sb = new SQLBuilder();
            
            // With no current or removed schedules, the schedule script is skipped and the next
            // job begins.
            if(!(sqlServerJob.getSchedules().size() > 0 || sqlServerJob.getSchedules_removed().size() > 0))
                continue jobaddloop;
            
            sb.append(SCHEDULE_START);
            
            for(int sc  = 0;sc<sqlServerJob.getSchedules().size();sc++){
                SQLServerSchedule schedule = (SQLServerSchedule)sqlServerJob.getSchedules().get(sc);
                // Appends either an update or an add fragment, depending on whether the schedule
                // already has a GUID.
                setScheduleParameters(sb, sqlServerJob, schedule);
                
                // The attach takes raw script variable names rather than literal values.
                sb.append(new SQLScriptBuilder(SCHEDULE_ATTACH)
                    .addRaw("@schedule_job_id")
                    .addRaw("@schedule_id")
                    .build());
                    
            }
            
            for(int sc  = 0;sc<sqlServerJob.getSchedules_removed().size();sc++){
                SQLServerSchedule schedule = (SQLServerSchedule)sqlServerJob.getSchedules_removed().get(sc);
                
                // Detaches each removed schedule from this job by schedule id.
                sb.append(new SQLScriptBuilder(SCHEDULE_DETACH)
                    .add(sqlServerJob.getNativeId())
                    .add(Integer.valueOf(schedule.getScheduleId()))
                    .build());
            }
            
            sb.append(SCHEDULE_END);
            
            // A second, separate run, so a schedule failure is reported on its own and the job run
            // is not reverted.
            try(final SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"), sb.build())){
                
                final SQLOptions options = new SQLOptions.Builder()
                        .parseOnly(false)
                        .rollbackAllUncommitedTransactions(true)
                        .build();
                
                runner.runQuery((rs, affectedRows) -> {
                    try {
                        if(rs.next()){
                            int returnValue = rs.getInt("retval");
                            if(rs.wasNull()){
                                result.addFailureResult(job, "Retval null, something wrong when fetching result", null);
                            }else{
                                if(returnValue != 0){
                                    result.addFailureResult(job, "Job save failed with error code:"+returnValue, null);
                                }else{
                                    // A successful schedule run adds a second ok entry for the
                                    // same job.
                                    result.addOkResult(job);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.addFailureResult(job, "Failed while fetching job schedule status", e);
                    }
                }, (error) -> {
                    error.printStackTrace();
                    result.addFailureResult(job, "Failed while executing job schedule save", error);
                    
                }, options);
                
            }catch(Exception e1){
                result.addFailureResult(job, "Failed while setting up job schedule runner", e1);
            }
        }
        // Every job in the list has been processed here, whatever earlier jobs returned.
        return (ICommandResult<IJobObject>)result;
    }
    
    private void setScheduleParameters(SQLBuilder sb, SQLServerJob sqlServerJob, SQLServerSchedule schedule){
        // A schedule with a GUID is updated; one without is added.
        SQLScriptBuilder builder = new SQLScriptBuilder(schedule.getScheduleGUID() != null ? SCHEDULE_UPDATE : SCHEDULE_ADD);
        
        builder.add(sqlServerJob.getNativeId())
            .add(schedule.getScheduleGUID() == null ? null : Integer.valueOf(schedule.getScheduleId()))
            .add(schedule.getScheduleName())
            .add(Boolean.valueOf(schedule.isEnabled()));
        
        SQLServerSchedule.ScheduleToSQL sql_values = schedule.getSQLValues();
        
        // Frequency and active-range values, in the order the schedule templates expect them after
        // the first four.
        builder
            .add(sql_values.freq_type)
            .add(sql_values.freq_interval)
            .add(sql_values.freq_subday_type)
            .add(sql_values.freq_subday_interval)
            .add(sql_values.freq_relative_interval)
            .add(sql_values.freq_recurrence_factor)
            .add(sql_values.active_start_date)
            .add(sql_values.active_end_date)
            .add(sql_values.active_start_time)
            .add(sql_values.active_end_time);
        
        
        sb.append(builder.build());
    }
    
    private int  setStepParameter(final SQLServerJob sqlServerJob, final PreparedStatement ps, int param, final int stepId, final SQLServerJobStep step, boolean deleteStep, final boolean stepToUnique) throws SQLException{
        // Every step fragment starts with the step number; a delete binds only this.
        ps.setInt(param++,      stepId);
        
        if(deleteStep == true)
            return param;
        
        //A step whose name is still claimed by a higher step number gets a temporary unique name
        
        for(int s=0;s<1;s++){
            // A random UUID keeps the name unique until the name-remap fragment sets it back.
            ps.setString(param++,   stepToUnique  ? UUID.randomUUID().toString() : step.getStepName());
            // Action type codes and target steps come from the actions remapped in round 1.
            ps.setInt(param++,      step.getOnSuccess().getType().getType());
            ps.setInt(param++,      step.getOnSuccess().getStepTo());
            ps.setInt(param++,      step.getOnFailure().getType().getType());
            ps.setInt(param++,      step.getOnFailure().getStepTo());

            ps.setInt(param++,      step.getRetryAttempts());
            ps.setInt(param++,      step.getRetryInterval());
            ps.setString(param++,   step.getSubsystem().getName());
            ps.setString(param++,   step.getCommand());

            ps.setInt(param++,      step.getFlags());
            ps.setString(param++,   step.getDatabase());
            ps.setString(param++,   step.getUserName());
            ps.setString(param++,   step.getOutputFileName());
        }
        
        // Returns the next free index: one parameter for a delete, fourteen for an add or update.
        return param;
    }
}
