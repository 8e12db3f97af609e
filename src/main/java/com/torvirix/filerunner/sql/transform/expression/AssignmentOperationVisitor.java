package com.torvirix.filerunner.sql.transform.expression;

/**
 * Starts all updates with a new Expression.
 *
 *
 */
public class AssignmentOperationVisitor extends BaseExpressionVisitor {

	/**
	 * Each visit starts from a fresh AssignmentOperatorExpression, so aggregated children attach
	 * to it.
	 */
	@Override
	protected Expression defaultResult() {
		return new AssignmentOperatorExpression();
	}

}
