package com.torvirix.filerunner.sql.transform.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * The purpose of this class is to ensure one object of this type for each node in the ANTLR
 * hierarchy. By setting the visitor to visit all stop points, before dealing with comparison
 * operations, and column names a proper hierarchy of the expressions can be built.
 */
public class Expression {
	/**
	 * Created lazily; null means no parenthesis has been recorded.
	 */
	private List<String>			leftParens	= null, rightParens = null;
	private final static String		LEFT_P	= "(";
	private final static String		RIGHT_P	= ")";
	protected final List<Expression>	expressions	= new ArrayList<>();

	public Expression() {}

	/**
	 * Returns nextResult, not this. In a visitor's aggregation chain the newest child therefore
	 * becomes the aggregate.
	 */
	public Expression aggregate(Expression nextResult) {
		expressions.add(nextResult);
		return nextResult;
	}

	protected void addLeftParens() {
		if (leftParens == null) {
			leftParens = new ArrayList<>(1);
		}
		leftParens.add(LEFT_P);
	}

	protected void addRightParens() {
		if (rightParens == null) {
			rightParens = new ArrayList<>(1);
		}
		rightParens.add(RIGHT_P);
	}

	@Override
	public String toString() {
		return super.toString() + expressions.toString();
	}

	public List<? extends Expression> getExpressions() {
		return expressions;
	}

	/**
	 * Searches children in order. It returns at the first child that is not a BaseExpression even
	 * when that child's result is empty, so later children are not tried. A BaseExpression with
	 * neither a context nor a token payload is skipped.
	 */
	public Optional<Token> getStartToken() {
		for (Expression ex : expressions) {
			if (ex instanceof BaseExpression) {
				BaseExpression base = (BaseExpression) ex;
				ParserRuleContext context = base.getTreeAsContext();
				if (context != null) {
					return Optional.of(context.getStart());
				} else if (base.getTree() != null) {
					Object payload = base.getTree().getPayload();
					if (payload instanceof Token) {
						return Optional.of((Token) payload);
					} else if (payload instanceof ParserRuleContext) {
						return Optional.ofNullable(((ParserRuleContext) payload).getStart());
					}
				}
			} else {
				return ex.getStartToken();
			}
		}
		return Optional.empty();
	};
}
