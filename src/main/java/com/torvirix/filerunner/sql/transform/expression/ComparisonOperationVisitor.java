package com.torvirix.filerunner.sql.transform.expression;

/**
 * Starts all updates with a new Expression.
 *
 *
 */
public class ComparisonOperationVisitor extends BaseExpressionVisitor {

	/**
	 * Each visit starts from a fresh ComparisonExpression that collects the operator text.
	 */
	@Override
	protected Expression defaultResult() {
		return new ComparisonExpression();
	}

}
