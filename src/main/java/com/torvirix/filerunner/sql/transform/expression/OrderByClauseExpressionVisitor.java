/*
 * Visitor that turns an ORDER BY clause node directly into an OrderByClauseExpression, without
 * visiting its children itself.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlParser;

public class OrderByClauseExpressionVisitor extends BaseExpressionVisitor {

    @Override
    public Expression visitOrder_by_clause(TSqlParser.Order_by_clauseContext ctx) {
        return new OrderByClauseExpression(ctx);
    }
}
