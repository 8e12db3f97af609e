/*
 * Base for the visitors that turn the ANTLR T-SQL tree into Expression nodes. Each rule's children
 * are folded into the result of defaultResult() through aggregateResult, which hands each child to
 * the running aggregate's own aggregate method. A nested visitor for a subtree is held in current
 * while it runs. Children of a rule are visited only while current is null.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlParser;
import com.siggemannen.sql.antler.TSqlParserBaseVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.function.Function;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Most expressions are aggregates of other expressions. This visitor changes the visit() methods to
 * return an aggregate of the expressions it contain.
 */
public class BaseExpressionVisitor extends TSqlParserBaseVisitor<Expression> {
	protected Stack<TSqlParserBaseVisitor<Expression>>	visitors	= new Stack<>();
	protected TSqlParserBaseVisitor<Expression>		current	= null;

	@Override
	protected Expression aggregateResult(Expression aggregate, Expression nextResult) {
		if (aggregate != null) {
			// Plain Expression.aggregate returns the child, so the fold moves on. If every node
			// uses it, then for children A and B of a default Expression, A is added to it, B is
			// added to A, and B becomes the result. Subclasses that return this keep all the
			// children instead.
			return aggregate.aggregate(nextResult);
		} else {
			return nextResult;
		}
	}

	@Override
	protected boolean shouldVisitNextChild(RuleNode node, Expression currentResult) {
		return current == null;
	}

	protected Expression defaultResult() {
		return new Expression();
	}

	@Override
	public Expression visitTerminal(TerminalNode node) {
		return new TerminalExpression(node);
	}

	/**
	 * Sets current on parent, not on this visitor, for the duration of the consumer call.
	 */
	public Expression visitAndReturn(BaseExpressionVisitor visitor, Function<BaseExpressionVisitor, Expression> consumer, BaseExpressionVisitor parent) {
		Expression e;
		parent.current	= visitor;
		e			= consumer.apply(visitor);
		parent.current	= null;
		return e;
	}

	public Expression visitAndReturn2(BaseExpressionVisitor visitor, ParseTree tree) {
		Expression e;
		current	= visitor;
		e		= tree.accept(visitor);
		current	= null;
		return e;
	}

	public static List<Expression> expressionList(List<TSqlParser.ExpressionContext> ctx) {
		List<Expression> args = new ArrayList<>();
		for (TSqlParser.ExpressionContext ex : ctx) {
			// Each expression gets a fresh ExpressionVisitor, so no current state carries over
			// between list items.
			args.add(ex.accept(new ExpressionVisitor()));
		}
		return args;
	}

	public static List<Expression> expressionList(TSqlParser.Expression_listContext ctx) {
		if (ctx != null) {
			return BaseExpressionVisitor.expressionList(ctx.expression());
		} else {
			return Collections.emptyList();
		}
	}

}
