/*
 * Visits a parenthesised expression: bracket tokens become UnaryLeftBracket and UnaryRightBracket,
 * nested expressions go to ExpressionVisitor, and a BracketExpression collects the results.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.torvirix.filerunner.sql.transform.dml.SelectStatementVisitor;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

public class BracketExpressionVisitor extends SelectStatementVisitor {

	@Override
	public Expression visitExpression(TSqlParser.ExpressionContext ctx) {
		// The inherited visitAndReturn2 holds the nested visitor in current while it walks this
		// subtree, then clears it.
		return visitAndReturn2(new ExpressionVisitor(), ctx);
	}

	@Override
	public Expression visitTerminal(TerminalNode node) {
		switch (node.getSymbol().getType()) {
			case TSqlLexer.LR_BRACKET: // left parenthesis token
				return new UnaryLeftBracket(node);
			case TSqlLexer.RR_BRACKET: // right parenthesis token
				return new UnaryRightBracket(node);
			default:
				return super.visitTerminal(node);
		}
	}

	@Override
	protected Expression defaultResult() {
		return new BracketExpression();
	}

}
