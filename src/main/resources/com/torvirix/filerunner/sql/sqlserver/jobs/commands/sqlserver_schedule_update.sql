-- Updates an existing schedule, with the same values as a new one but with its schedule id.
SELECT @schedule_job_id = $0, @schedule_id = $1;

IF @retval = 0
	EXEC @retval = msdb.dbo.sp_update_schedule @schedule_id = @schedule_id, @new_name = $2, @enabled = $3,
		@freq_type = $4, @freq_interval = $5, @freq_subday_type = $6, @freq_subday_interval = $7,
		@freq_relative_interval = $8, @freq_recurrence_factor = $9,
		@active_start_date = $10, @active_end_date = $11, @active_start_time = $12, @active_end_time = $13;
