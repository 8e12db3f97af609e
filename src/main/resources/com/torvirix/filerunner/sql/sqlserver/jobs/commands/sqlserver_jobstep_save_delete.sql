-- Deletes the step with the given number. Steps are deleted from the highest number down, so no
-- step that is still to be deleted gets renumbered.
SET @step_id = ?;

IF @retval = 0
	EXEC @retval = msdb.dbo.sp_delete_jobstep @job_id = @job_id, @step_id = @step_id;
