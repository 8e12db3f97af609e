/*
 * Records the text of each child it aggregates into operation.
 */
package com.torvirix.filerunner.sql.transform.expression;

/**
 * Aggregates the operations of the comparison.
 *
 *
 */
public class ComparisonExpression extends Expression {
	String operation = "";

	public Expression aggregate(Expression nextResult) {
		// Super returns the child, not this, so the visitor's fold moves on to that child after
		// the first one.
		operation = new StringBuilder(String.valueOf(operation)).append(nextResult.toString()).toString();
		return super.aggregate(nextResult);
	}
}
