/*
 * Collects every later child under the terminal it wraps and returns itself, so the operand stays
 * nested beneath this node.
 */
package com.torvirix.filerunner.sql.transform.expression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class BitNotUnaryExpression extends BaseExpression {

	public BitNotUnaryExpression(TerminalNode node) {
		super(node);
	}

	@Override
	public Expression aggregate(Expression nextResult) {
		expressions.add(nextResult);
		return this;
	}

}
