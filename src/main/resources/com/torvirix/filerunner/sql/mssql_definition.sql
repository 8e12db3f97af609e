-- Definition of one object for DatabaseNeutralContext: %1% is the schema, %2% the name.
SELECT OBJECT_DEFINITION(OBJECT_ID(QUOTENAME('%1%') + '.' + QUOTENAME('%2%'))) AS definition
