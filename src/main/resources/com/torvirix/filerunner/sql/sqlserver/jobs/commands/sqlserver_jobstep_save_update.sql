-- Updates the step with the given number, with the same values as a new step. sp_update_jobstep
-- keeps a setting that is passed as NULL and clears one that is passed as an empty string, so an
-- unset database, database user or output file is sent as an empty string.
SELECT @step_id = ?, @step_name = ?,
	@on_success_action = ?, @on_success_step_id = ?, @on_fail_action = ?, @on_fail_step_id = ?,
	@retry_attempts = ?, @retry_interval = ?, @subsystem = ?, @command = ?, @flags = ?,
	@database_name = ISNULL(?, N''), @database_user_name = ISNULL(?, N''), @output_file_name = ISNULL(?, N'');

IF @retval = 0
	EXEC @retval = msdb.dbo.sp_update_jobstep @job_id = @job_id, @step_id = @step_id, @step_name = @step_name,
		@subsystem = @subsystem, @command = @command, @flags = @flags,
		@on_success_action = @on_success_action, @on_success_step_id = @on_success_step_id,
		@on_fail_action = @on_fail_action, @on_fail_step_id = @on_fail_step_id,
		@retry_attempts = @retry_attempts, @retry_interval = @retry_interval,
		@database_name = @database_name, @database_user_name = @database_user_name,
		@output_file_name = @output_file_name;
