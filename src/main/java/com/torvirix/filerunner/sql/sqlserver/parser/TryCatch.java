/*
 * Converts every sql_clauses child of a TRY/CATCH statement into a child clause, in source order,
 * through a fresh SQLRuleVisitor.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.siggemannen.sql.antler.TSqlParser;

public class TryCatch extends BaseClauseHolder {
	public TryCatch(TSqlParser.Try_catch_statementContext context) {
		super(context);
		for (TSqlParser.Sql_clausesContext clause : context.sql_clauses()) {
			this.addClause(new SQLRuleVisitor().visit(clause));
		}
	}
}
