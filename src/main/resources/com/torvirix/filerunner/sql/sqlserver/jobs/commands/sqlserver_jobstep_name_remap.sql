-- Gives a step that was saved under a temporary name its own name again: step number and name.
SELECT @step_id = ?, @step_name = ?;

IF @retval = 0
	EXEC @retval = msdb.dbo.sp_update_jobstep @job_id = @job_id, @step_id = @step_id, @step_name = @step_name;
