/*
 * Converts the single body of a WHILE loop into one child clause: nested statements go through a
 * fresh SQLRuleVisitor, and BREAK or CONTINUE is kept as a raw SQLClause.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import com.siggemannen.sql.antler.TSqlParser;

public class While extends BaseClauseHolder {
	public While(TSqlParser.While_statementContext ctx) {
		super(ctx);
		// Only one of the three bodies is taken, tested in this order; with none present the
		// holder has no children.
		if (ctx.sql_clauses() != null) {
			addClause(new SQLRuleVisitor().visitSql_clauses(ctx.sql_clauses()));
		} else if (ctx.break_statement() != null) {
			addClause(new SQLClause(ctx.break_statement()));
		} else if (ctx.continue_statement() != null) {
			addClause(new SQLClause(ctx.continue_statement()));
		}
	}}
