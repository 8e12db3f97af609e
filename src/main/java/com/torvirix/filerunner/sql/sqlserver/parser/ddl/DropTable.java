/*
 * Represents DROP TABLE with one or more table names. Every name becomes a DDLTable in objects,
 * while the clause's main DDL object is the first table, or a table with a null name when none is
 * parsed.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.ddl.DDLClause;
import com.torvirix.filerunner.sql.ddl.DDLObject;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class DropTable extends DDLClause implements IExistingOnly {

	private List<DDLObject> objects = new ArrayList<DDLObject>();
	private final boolean ifExists;

	public DropTable(TSqlParser.Drop_tableContext context) {
		super(context);
		setDdlOperation(DDLOperation.DROP);
		List<TSqlParser.Table_nameContext> x = context.table_name();

		setDdlObject(new DDLTable(x.size() > 0 ? x.get(0) : null));

		for (TSqlParser.Table_nameContext tn : x) {
			DDLObject table = new DDLTable(tn);
			objects.add(table);
		}

		// IF EXISTS counts only when both keywords are present.
		ifExists = (context.IF() != null && context.EXISTS() != null);
	}

	public List<DDLObject> getObjects() {
		return this.objects;
	}

	@Override
	public boolean isIfExists() {
		return this.ifExists;
	}

}
