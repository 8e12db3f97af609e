/*
 * Wraps a single token both as the parse node, through a terminal node, and as the variable's
 * SQLName.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class TableVariable extends BaseExpression {
	private final SQLName name;

	public TableVariable(Token pt) {
		super(new TerminalNodeImpl(pt));
		this.name = new SQLName(pt);
	}
	
	public SQLName getName() {
		return name;
	}

}
