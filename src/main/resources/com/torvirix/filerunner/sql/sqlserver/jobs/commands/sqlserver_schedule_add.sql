-- Adds a new schedule. Values in order: job id, schedule id (none yet), name, enabled flag,
-- freq_type, freq_interval, freq_subday_type, freq_subday_interval, freq_relative_interval,
-- freq_recurrence_factor, active_start_date, active_end_date, active_start_time, active_end_time.
-- The attach part that follows reads the job id and the new schedule id from the variables.
SELECT @schedule_job_id = $0, @schedule_id = $1;

IF @retval = 0
	EXEC @retval = msdb.dbo.sp_add_schedule @schedule_name = $2, @enabled = $3,
		@freq_type = $4, @freq_interval = $5, @freq_subday_type = $6, @freq_subday_interval = $7,
		@freq_relative_interval = $8, @freq_recurrence_factor = $9,
		@active_start_date = $10, @active_end_date = $11, @active_start_time = $12, @active_end_time = $13,
		@schedule_id = @schedule_id OUTPUT;
