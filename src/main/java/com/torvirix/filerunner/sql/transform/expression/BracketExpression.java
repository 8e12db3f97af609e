/*
 * Gathers the children of a parenthesised expression, keeping bracket tokens apart from the real
 * content.
 */
package com.torvirix.filerunner.sql.transform.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * An enclosing Expression to deal with the occurrence of parenthesis (). Tries to removed unwanted
 * nesting.
 *
 *
 */
public class BracketExpression extends Expression {
	private final List<Expression> realExpression = new ArrayList<>();

	public BracketExpression() {
		super();
	}

	@Override
	public Expression aggregate(Expression nextResult) {
		// Brackets are counted into the paren lists and the full child list but not into
		// realExpression; everything else goes into both. Returning this keeps every child here,
		// so for ( a ) realExpression is [a] and expressions has three entries.
		if (nextResult instanceof UnaryLeftBracket) {
			addLeftParens();
			expressions.add(nextResult);
			return this;
		} else if (nextResult instanceof UnaryRightBracket) {
			addRightParens();
			expressions.add(nextResult);
			return this;
		} else {
			expressions.add(nextResult);
			realExpression.add(nextResult);
			return this;
		}
	}

	@Override
	public String toString() {
		// Output is the class name, Object's toString, the child list, then a closing parenthesis.
		return new StringBuilder("BracketExpression").append(super.toString()).append(")").toString();
	}

	public List<Expression> getRealExpression() {
		return realExpression;
	}

}
