/*
 * Represents a DROP statement of any object kind, built from a parse node, object type and name,
 * and records whether the statement carried IF EXISTS.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.ddl.DDLClause;
import com.torvirix.filerunner.sql.ddl.DDLObject;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.torvirix.filerunner.sql.ddl.ISQLObjectType;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.ParserRuleContext;

public class DDLDrop extends DDLClause implements IExistingOnly {

	/**
	 * Set only when the node holds exactly one EXISTS token and exactly one IF token; any other
	 * count, including none, gives false.
	 */
	protected boolean ifExists;

	public DDLDrop(ParserRuleContext node, ISQLObjectType type, SQLName name) {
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
		// raw token types of the IF EXISTS keywords
		this.ifExists = node.getTokens(TSqlLexer.EXISTS).size() == 1 && node.getTokens(TSqlLexer.IF).size() == 1;
		setDdlOperation(DDLOperation.DROP);
	}

	/**
	 * Convenience overload for an identifier context; a null identifier yields a null name.
	 */
	public DDLDrop(ParserRuleContext node, ISQLObjectType type, TSqlParser.IdContext name) {
		this(node, type, name != null ? new SQLName(name) : null);
	}

	@Override
	public boolean isIfExists() {
		return ifExists;
	}

}
