/*
 * Package-private DDL object naming a table, built either from an existing name or from a
 * table-name parse context, and always typed as TABLE.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.ddl.DDLObject;
import com.torvirix.filerunner.sql.ddl.ISQLObjectType;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

class DDLTable implements DDLObject {
	private final SQLName name;

	DDLTable(SQLName name) {
		this.name = name;
	}

	DDLTable(TSqlParser.Table_nameContext name) {
		// A null context leaves the name null instead of failing.
		if (name != null) {
			this.name = new SQLName(name);
		} else {
			this.name = null;
		}
	}

	@Override
	public SQLName getName() {
		return this.name;
	}

	@Override
	public ISQLObjectType getObjectType() {
		return DDLObjectType.TABLE;
	}

}
