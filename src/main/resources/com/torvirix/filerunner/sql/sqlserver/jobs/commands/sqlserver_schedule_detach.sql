-- Detaches a removed schedule from the job (job id, schedule id). A schedule no other job uses is
-- deleted with it.
IF @retval = 0 AND EXISTS (SELECT 1 FROM msdb.dbo.sysjobschedules WHERE job_id = $0 AND schedule_id = $1)
	EXEC @retval = msdb.dbo.sp_detach_schedule @job_id = $0, @schedule_id = $1, @delete_unused_schedule = 1;
