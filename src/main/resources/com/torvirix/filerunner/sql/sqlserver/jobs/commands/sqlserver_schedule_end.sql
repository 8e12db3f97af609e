-- Saving the schedules of a job, last part: everything is committed when no procedure failed, and
-- the return value is returned.
IF @@TRANCOUNT > 0 AND @retval = 0
	COMMIT TRANSACTION;
IF @@TRANCOUNT > 0
	ROLLBACK TRANSACTION;

SELECT @retval AS retval;
