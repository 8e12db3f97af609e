/*
 * Holds a comparison as left side, operator and right side. Each package-private setter stores its
 * part and also appends it to the child list, so child order follows call order.
 */
package com.torvirix.filerunner.sql.transform.expression;

/* Search_condition */
public class CompareExpression extends FullExpression {
	private Expression					left,
								right;
	private ComparisonExpression	operator;

	void setLeft(Expression fullExpression) {
		left = fullExpression;
		expressions.add(fullExpression);

	}

	void setRight(Expression nextResult) {
		right = nextResult;
		expressions.add(nextResult);
	}

	void setOperator(ComparisonExpression op) {
		operator = op;
		expressions.add(op);
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}

	public ComparisonExpression getOperator() {
		return operator;
	}

}
