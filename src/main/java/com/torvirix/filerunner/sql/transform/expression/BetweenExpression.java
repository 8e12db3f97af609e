package com.torvirix.filerunner.sql.transform.expression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class BetweenExpression extends TerminalExpression {

	public BetweenExpression(TerminalNode node) {
		super(node);
	}

}
