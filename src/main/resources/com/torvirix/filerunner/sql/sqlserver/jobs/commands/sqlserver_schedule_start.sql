-- Saving the schedules of a job, part 1. The add, update, attach and detach parts that follow in
-- the same batch work on the variables declared here and are skipped once a procedure has failed.
SET NOCOUNT ON;

DECLARE @retval INT = 0;
DECLARE @schedule_job_id UNIQUEIDENTIFIER;
DECLARE @schedule_id INT;

BEGIN TRANSACTION;
