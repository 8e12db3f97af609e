-- Jobs of the agent, then the activity of the agent's current session. The first result set has
-- one row per job with its last outcome (none for a job that never ran), its next run and whether
-- it is running now (1) or idle (4). The second one has the start and stop of each job's latest
-- run, the message of its outcome and the current server time.
SET NOCOUNT ON;

DECLARE @session_id INT;
SELECT TOP (1) @session_id = session_id FROM msdb.dbo.syssessions ORDER BY agent_start_date DESC;

SELECT CONVERT(NVARCHAR(36), j.job_id) AS job_id,
	j.name,
	CONVERT(INT, j.enabled) AS enabled,
	NULLIF(js.last_run_date, 0) AS last_run_date,
	js.last_run_time,
	CASE WHEN ISNULL(js.last_run_date, 0) = 0 THEN NULL ELSE js.last_run_outcome END AS last_run_outcome,
	nr.next_run_date,
	nr.next_run_time,
	CASE WHEN ja.start_execution_date IS NOT NULL AND ja.stop_execution_date IS NULL THEN 1 ELSE 4 END AS current_execution_status
FROM msdb.dbo.sysjobs AS j
LEFT JOIN msdb.dbo.sysjobservers AS js ON js.job_id = j.job_id AND js.server_id = 0
LEFT JOIN msdb.dbo.sysjobactivity AS ja ON ja.job_id = j.job_id AND ja.session_id = @session_id
OUTER APPLY (
	SELECT TOP (1) s.next_run_date, s.next_run_time
	FROM msdb.dbo.sysjobschedules AS s
	INNER JOIN msdb.dbo.sysschedules AS sc ON sc.schedule_id = s.schedule_id
	WHERE s.job_id = j.job_id AND sc.enabled = 1 AND s.next_run_date > 0
	ORDER BY s.next_run_date, s.next_run_time
) AS nr
ORDER BY j.name;

-- The start is cut to whole seconds, the precision of the last run in the first result set.
SELECT CONVERT(NVARCHAR(36), ja.job_id) AS job_id,
	DATEADD(MILLISECOND, -DATEPART(MILLISECOND, ja.start_execution_date), ja.start_execution_date) AS start_execution_date,
	ja.stop_execution_date,
	h.message,
	GETDATE() AS currentDate
FROM msdb.dbo.sysjobactivity AS ja
LEFT JOIN msdb.dbo.sysjobhistory AS h ON h.instance_id = ja.job_history_id
WHERE ja.session_id = @session_id;
