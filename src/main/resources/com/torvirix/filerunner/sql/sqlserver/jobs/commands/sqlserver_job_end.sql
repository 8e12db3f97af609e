-- Saving a job, last part: the job name and the enabled flag. The start step is set only now,
-- when all steps exist. Everything is committed when no procedure failed, and the job id and the
-- return value are returned.
SELECT @job_name = ?, @enabled = ?;

IF @retval = 0
	EXEC @retval = msdb.dbo.sp_update_job @job_id = @job_id, @new_name = @job_name, @enabled = @enabled,
		@start_step_id = @start_step_id;

IF @@TRANCOUNT > 0 AND @retval = 0
	COMMIT TRANSACTION;
IF @@TRANCOUNT > 0
	ROLLBACK TRANSACTION;

SELECT CONVERT(NVARCHAR(36), @job_id) AS jobId, @retval AS retval;
