/*
 * Stops SQL Server Agent jobs by running sp_stop_job in msdb for each job in turn and adding a
 * result for each.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.commands;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.jobs.CommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.ICommandResult;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJob;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerRunner;
import com.torvirix.filerunner.view.activity.SQLRunner;
import com.torvirix.filerunner.view.jobs.IJobObject;

import java.util.List;

public class StopCommand {

    public ICommandResult<IJobObject> execute(final Database serverDatabase, final List<IJobObject> jobs){
        final CommandResult result = new CommandResult();
        for(final IJobObject job : jobs){
            
            //Quotes are doubled so the id stays inside the SQL string literal
            final String nativeId = String.valueOf(((SQLServerJob)job).getNativeId()).replace("'", "''");
            
            // The job id is embedded as a literal, and the procedure's return code is selected as
            // the result row.
            try(final SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"),
                    "declare @retval int\nexec @retval = sp_stop_job @job_id = '" + nativeId + "'\n"
                    + "select @retval AS [retval]")){
                
                runner.runQuery((rs, affectedRows) -> {
                    try {
                        // Each row returned adds its own result; a zero return code counts as
                        // success.
                        while(rs.next()){
                            int returnValue = rs.getInt("retval");
                            if(rs.wasNull()){
                                result.addFailureResult(job, "Retval null, something wrong when fetching result", null);
                            }else{
                                if(returnValue != 0){
                                    result.addFailureResult(job, "Job stop failed with error code:"+returnValue, null);
                                }else{
                                    result.addOkResult(job);
                                }
                            }        
                        }
                    } catch (Exception e) {
                        result.addFailureResult(job, "Failed while fetching job stopped status", e);
                    }
                }, (error) -> {
                    // An execution error is recorded against this job only, and the next job is
                    // still tried.
                    result.addFailureResult(job, "Failed while executing job stop", error);
                    
                });
                
            }catch(Exception e1){
                // Creating or closing the runner can fail; this is recorded and the loop goes on.
                result.addFailureResult(job, "Failed while setting up job runner", e1);
            }
        }
        
        return result;
    }
}
