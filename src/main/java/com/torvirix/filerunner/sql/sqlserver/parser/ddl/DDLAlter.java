/*
 * Represents an ALTER statement for any object kind: the caller supplies the parse node, object
 * type and name, which are exposed through an anonymous DDL object, and the operation is fixed to
 * ALTER.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.ddl.DDLClause;
import com.torvirix.filerunner.sql.ddl.DDLObject;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.torvirix.filerunner.sql.ddl.ISQLObjectType;
import com.torvirix.filerunner.sql.transform.expression.SQLName;

import org.antlr.v4.runtime.ParserRuleContext;

public class DDLAlter extends DDLClause {

	public DDLAlter(ParserRuleContext node, ISQLObjectType type, SQLName name) {
		super(node, new DDLObject() {

			@Override
			public ISQLObjectType getObjectType() {
				return type;
			}

			@Override
			public SQLName getName() {
				return name;
			}
		});
		setDdlOperation(DDLOperation.ALTER);
	}

}
