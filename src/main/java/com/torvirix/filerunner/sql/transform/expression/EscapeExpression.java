/*
 * A TerminalExpression subtype for one terminal node, told apart from other terminals only by its
 * class.
 */
package com.torvirix.filerunner.sql.transform.expression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class EscapeExpression extends TerminalExpression {

	public EscapeExpression(TerminalNode node) {
		super(node);
	}

}
