/*
 * Holds an assignment as left side, operator and right side. Each package-private setter stores
 * its part and also appends it to the child list.
 */
package com.torvirix.filerunner.sql.transform.expression;

/* Assignment_operator */
public class AssignmentExpression extends FullExpression {
	private Expression						left;
	private Expression						right;
	private AssignmentOperatorExpression	operator;

	/**
	 * The child list follows setter call order. Calling a setter twice adds a second child, while
	 * the field keeps only the last value.
	 */
	void setLeft(Expression fullExpression) {
		left = fullExpression;
		expressions.add(fullExpression);
	}

	void setRight(Expression nextResult) {
		right = nextResult;
		expressions.add(nextResult);
	}

	void setOperator(AssignmentOperatorExpression op) {
		operator = op;
		expressions.add(op);
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}

	public AssignmentOperatorExpression getOperator() {
		return operator;
	}

}
