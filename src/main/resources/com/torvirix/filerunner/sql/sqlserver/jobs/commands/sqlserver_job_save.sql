-- Saving a job, part 1: the job id (empty for a new job), the start step, the job name and the
-- enabled flag. A new job is created here; the step, rename and end parts that follow in the same
-- batch work on the variables declared here and are skipped once a procedure has failed.
SET NOCOUNT ON;

DECLARE @retval INT = 0;
DECLARE @job_id UNIQUEIDENTIFIER = ?;
DECLARE @start_step_id INT = ?;
DECLARE @job_name SYSNAME = ?;
DECLARE @enabled TINYINT = ?;

DECLARE @step_id INT;
DECLARE @step_name SYSNAME;
DECLARE @on_success_action TINYINT;
DECLARE @on_success_step_id INT;
DECLARE @on_fail_action TINYINT;
DECLARE @on_fail_step_id INT;
DECLARE @retry_attempts INT;
DECLARE @retry_interval INT;
DECLARE @subsystem NVARCHAR(40);
DECLARE @command NVARCHAR(MAX);
DECLARE @flags INT;
DECLARE @database_name SYSNAME;
DECLARE @database_user_name SYSNAME;
DECLARE @output_file_name NVARCHAR(200);

BEGIN TRANSACTION;

IF @job_id IS NULL
BEGIN
	EXEC @retval = msdb.dbo.sp_add_job @job_name = @job_name, @enabled = @enabled, @job_id = @job_id OUTPUT;
	-- A job runs only on the servers it is targeted at; this one runs on the local server.
	IF @retval = 0
		EXEC @retval = msdb.dbo.sp_add_jobserver @job_id = @job_id, @server_name = N'(local)';
END
