-- History of one job (job id), newest first: each run's outcome (step 0) comes before the steps
-- of that run.
SELECT h.instance_id,
	CONVERT(NVARCHAR(36), h.job_id) AS job_id,
	h.step_id,
	h.step_name,
	h.message,
	h.run_status,
	h.run_duration,
	h.run_date,
	h.run_time
FROM msdb.dbo.sysjobhistory AS h
WHERE h.job_id = $0
ORDER BY h.instance_id DESC;
