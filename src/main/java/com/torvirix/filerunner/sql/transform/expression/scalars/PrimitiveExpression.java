/*
 * Empty root node that PrimitiveExpressionVisitor returns as its default result.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.RootExpression;

public class PrimitiveExpression extends RootExpression {
}
