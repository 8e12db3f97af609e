-- Definition of one object for DatabaseNeutralContext: %1% is the schema, %2% the name.
SELECT COALESCE(
	(SELECT 'CREATE OR REPLACE ' || CASE c.relkind WHEN 'm' THEN 'MATERIALIZED VIEW ' ELSE 'VIEW ' END
		|| quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' AS' || chr(10) || pg_get_viewdef(c.oid, true)
	FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
	WHERE n.nspname = '%1%' AND c.relname = '%2%' AND c.relkind IN ('v', 'm')),
	(SELECT string_agg(pg_get_functiondef(p.oid), chr(10) || chr(10))
	FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
	WHERE n.nspname = '%1%' AND p.proname = '%2%' AND p.prokind IN ('f', 'p')),
	(SELECT 'CREATE TABLE ' || quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' (' || chr(10)
		|| string_agg(chr(9) || quote_ident(a.attname) || ' ' || format_type(a.atttypid, a.atttypmod)
			|| CASE WHEN a.attnotnull THEN ' NOT NULL' ELSE '' END
			|| COALESCE(' DEFAULT ' || pg_get_expr(d.adbin, d.adrelid), ''), ',' || chr(10) ORDER BY a.attnum)
		|| COALESCE((SELECT string_agg(',' || chr(10) || chr(9) || 'CONSTRAINT ' || quote_ident(k.conname) || ' ' || pg_get_constraintdef(k.oid), '')
			FROM pg_constraint k WHERE k.conrelid = c.oid), '')
		|| chr(10) || ');'
	FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
	JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped
	LEFT JOIN pg_attrdef d ON d.adrelid = c.oid AND d.adnum = a.attnum
	WHERE n.nspname = '%1%' AND c.relname = '%2%' AND c.relkind IN ('r', 'p', 'f')
	GROUP BY n.nspname, c.relname, c.oid)
) AS definition
