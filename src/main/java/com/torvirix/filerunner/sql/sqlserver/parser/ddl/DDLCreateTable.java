/*
 * Describes a CREATE TABLE statement by handing its parse context to the table visitor and copying
 * the columns of the first table it returns.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.ddl.DDLClause;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.torvirix.filerunner.sql.sqlserver.CreateColumn;
import com.torvirix.filerunner.sql.sqlserver.CreateOrDeclareTableVisitor;
import com.torvirix.filerunner.sql.sqlserver.CreateTable;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class DDLCreateTable extends DDLClause {

	private final List<CreateColumn> columns = new ArrayList<>();

	public DDLCreateTable(TSqlParser.Create_tableContext context) {
		super(context);
		setDdlOperation(DDLOperation.CREATE);

		CreateOrDeclareTableVisitor visitor = new CreateOrDeclareTableVisitor(null, null);

		List<CreateTable> ct = visitor.visitCreate_table(context);

		// If the visitor yields no table, the clause keeps an empty column list and no table
		// object is set here.
		if (ct.size() == 0) {
			return;
		}

		CreateTable c = ct.get(0);
		columns.addAll(c.getColumns());

		setDdlObject(new DDLTable(c.getName()));
	}

	public List<CreateColumn> getColumns() {
		return columns;
	}

}
