/*
 * Represents TRUNCATE TABLE as a DDL clause on one table, recorded under the MISC operation rather
 * than DROP or CREATE.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.ddl.DDLClause;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.torvirix.filerunner.sql.transform.Clause;
import com.siggemannen.sql.antler.TSqlParser;

public class TruncateTable extends DDLClause implements Clause {

	public TruncateTable(TSqlParser.Truncate_tableContext context) {
		super(context);

		setDdlOperation(DDLOperation.MISC);
		setDdlObject(new DDLTable(context.table_name()));
	}

}
