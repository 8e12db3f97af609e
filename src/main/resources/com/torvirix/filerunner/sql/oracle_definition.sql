-- Definition of one object for DatabaseNeutralContext: %1% is the owner, %2% the name.
SELECT DBMS_METADATA.GET_DDL(REPLACE(object_type, ' ', '_'), object_name, owner) AS definition
FROM all_objects
WHERE owner = '%1%' AND object_name = '%2%' AND object_type NOT IN ('INDEX', 'LOB', 'TABLE PARTITION')
AND ROWNUM = 1
