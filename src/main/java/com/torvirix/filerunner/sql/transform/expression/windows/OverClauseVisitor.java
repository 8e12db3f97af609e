/*
 * Builds the expression for a window OVER clause. Each sub-clause it recognises is handed to its
 * own visitor through visitAndReturn, with this visitor passed along. A ROWS/RANGE frame goes to
 * RowOrRangeVisitor, ORDER BY to OrderByClauseExpressionVisitor and PARTITION BY to
 * PartitionByClauseExpressionVisitor. Any node without an override starts from an
 * OverClauseExpression.
 */
package com.torvirix.filerunner.sql.transform.expression.windows;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.OrderByClauseExpressionVisitor;
import com.siggemannen.sql.antler.TSqlParser;

public class OverClauseVisitor extends BaseExpressionVisitor {
    @Override
    public Expression visitRow_or_range_clause(TSqlParser.Row_or_range_clauseContext ctx) {
        return visitAndReturn(new RowOrRangeVisitor(), ex -> (Expression)ex.visitRow_or_range_clause(ctx), this);
    }

    @Override
    public Expression visitOrder_by_clause(TSqlParser.Order_by_clauseContext ctx) {
        return visitAndReturn(new OrderByClauseExpressionVisitor(), ex -> (Expression)ex.visitOrder_by_clause(ctx), this);
    }

    @Override
    public Expression visitPartition_by_clause(TSqlParser.Partition_by_clauseContext ctx) {
        return visitAndReturn(new PartitionByClauseExpressionVisitor(), ex -> (Expression)ex.visitPartition_by_clause(ctx), this);
    }

    /**
     * ANTLR's visitChildren starts from this value, so an unhandled OVER clause node begins with a
     * fresh OverClauseExpression rather than null.
     */
    @Override
    protected Expression defaultResult() {
        return new OverClauseExpression();
    }
}
