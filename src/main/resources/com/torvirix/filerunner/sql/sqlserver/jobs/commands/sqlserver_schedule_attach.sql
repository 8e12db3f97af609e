-- Attaches the schedule to the job (job id, schedule id) unless it already is.
IF @retval = 0 AND NOT EXISTS (SELECT 1 FROM msdb.dbo.sysjobschedules WHERE job_id = $0 AND schedule_id = $1)
	EXEC @retval = msdb.dbo.sp_attach_schedule @job_id = $0, @schedule_id = $1;
