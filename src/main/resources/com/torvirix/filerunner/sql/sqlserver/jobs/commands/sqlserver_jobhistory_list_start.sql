-- History of agent jobs: one result set per job follows.
SET NOCOUNT ON;
