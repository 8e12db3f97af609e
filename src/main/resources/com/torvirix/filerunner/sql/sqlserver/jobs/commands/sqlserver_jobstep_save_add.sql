-- Adds a step after the job's existing steps: number, name, on-success action and target step,
-- on-failure action and target step, retry attempts, retry interval, subsystem, command, flags,
-- database, database user and output file.
SELECT @step_id = ?, @step_name = ?,
	@on_success_action = ?, @on_success_step_id = ?, @on_fail_action = ?, @on_fail_step_id = ?,
	@retry_attempts = ?, @retry_interval = ?, @subsystem = ?, @command = ?, @flags = ?,
	@database_name = ?, @database_user_name = ?, @output_file_name = ?;

IF @retval = 0
	EXEC @retval = msdb.dbo.sp_add_jobstep @job_id = @job_id, @step_id = @step_id, @step_name = @step_name,
		@subsystem = @subsystem, @command = @command, @flags = @flags,
		@on_success_action = @on_success_action, @on_success_step_id = @on_success_step_id,
		@on_fail_action = @on_fail_action, @on_fail_step_id = @on_fail_step_id,
		@retry_attempts = @retry_attempts, @retry_interval = @retry_interval,
		@database_name = @database_name, @database_user_name = @database_user_name,
		@output_file_name = @output_file_name;
