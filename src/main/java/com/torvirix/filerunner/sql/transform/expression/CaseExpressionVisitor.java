/*
 * Visits a CASE expression into a CaseExpression by handing each part to a nested visitor held in
 * current while it runs. Plain expressions go to ExpressionVisitor. WHEN search THEN sections go
 * to a visitor rooted at CaseWhenSearchThen, and WHEN value THEN sections to one rooted at
 * CaseWhenExpressionThen. Each delegation resets current to null afterwards, so the CASE node's
 * own children keep being visited.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;
import com.siggemannen.sql.antler.TSqlParserBaseVisitor;

import org.antlr.v4.runtime.tree.TerminalNode;

public class CaseExpressionVisitor extends BaseExpressionVisitor {

	@Override
	public Expression visitExpression(TSqlParser.ExpressionContext ctx) {
		Expression e;
		current	= new ExpressionVisitor();
		e		= (Expression) (current.visitExpression(ctx));
		current	= null;
		return e;
	}

	@Override
	public Expression visitSwitch_search_condition_section(TSqlParser.Switch_search_condition_sectionContext ctx) {
		Expression e;
		// Inside the anonymous class, current names the anonymous visitor's own inherited field.
		// Its search-condition and expression delegations therefore nest one level further without
		// touching this visitor's state.
		current = new BaseExpressionVisitor() {
			@Override
			protected Expression defaultResult() {
				return new CaseWhenSearchThen();
			}

			@Override
			public Expression visitSearch_condition(TSqlParser.Search_conditionContext ctx) {
				Expression e;
				current	= new SearchConditionVisitor();
				e		= current.visitSearch_condition(ctx);
				current	= null;
				return e;
			}

			@Override
			public Expression visitExpression(TSqlParser.ExpressionContext ctx) {
				Expression e;
				current	= new ExpressionVisitor();
				e		= (Expression) (current.visitExpression(ctx));
				current	= null;
				return e;
			}
		};
		// Starts the walk on the anonymous visitor rather than on this one, so its defaultResult
		// and overrides apply to the section.
		e		= current.visitSwitch_search_condition_section(ctx);
		current	= null;
		return e;
	}

	@Override
	public Expression visitSwitch_section(TSqlParser.Switch_sectionContext ctx) {
		Expression e;
		// A BaseExpressionVisitor aggregates each child's result, so the CaseWhenExpressionThen
		// default is filled rather than replaced.
		current = new BaseExpressionVisitor() {
			@Override
			protected Expression defaultResult() {
				return new CaseWhenExpressionThen();
			}

			@Override
			public Expression visitExpression(TSqlParser.ExpressionContext ctx) {
				Expression e;
				current	= new ExpressionVisitor();
				e		= (Expression) (current.visitExpression(ctx));
				current	= null;
				return e;
			}
		};
		e		= current.visitSwitch_section(ctx);
		current	= null;
		return e;

	}

	@Override
	protected Expression defaultResult() {
		return new CaseExpression();
	}

	@Override
	public Expression visitTerminal(TerminalNode node) {
		switch (node.getSymbol().getType()) {
			// Builds the same TerminalExpression that the inherited handling would build.
			case TSqlLexer.CASE: // CASE keyword token
				return new TerminalExpression(node);
			default:
				return super.visitTerminal(node);
		}
	}
}
