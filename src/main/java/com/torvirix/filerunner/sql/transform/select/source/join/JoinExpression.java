/*
 * Common base for every join kind, holding the parse node and the table source on the joined side,
 * which some subclasses pass as null when the node lacks one.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.select.source.TableSource;

import org.antlr.v4.runtime.tree.ParseTree;

public class JoinExpression extends BaseExpression {
	private final TableSource joinSource;
	
	public JoinExpression(ParseTree pt, TableSource source) {
		super(pt);
		this.joinSource = source;
	}

	public TableSource getJoinSource() {
		return joinSource;
	}

}
