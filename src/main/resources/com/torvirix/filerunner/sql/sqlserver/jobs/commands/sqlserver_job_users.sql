-- Users of the current database that a T-SQL job step can run as.
SELECT name
FROM sys.database_principals
WHERE type IN ('S', 'U', 'G', 'E', 'X', 'C', 'K')
	AND name NOT IN (N'sys', N'INFORMATION_SCHEMA')
ORDER BY name;
