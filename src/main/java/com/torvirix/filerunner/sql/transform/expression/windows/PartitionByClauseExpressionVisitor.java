/*
 * Turns a PARTITION BY parse node into a PartitionByClauseExpression. OverClauseVisitor creates a
 * new one for each PARTITION BY clause it visits.
 */
package com.torvirix.filerunner.sql.transform.expression.windows;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser;

public class PartitionByClauseExpressionVisitor extends BaseExpressionVisitor {
    @Override
    public Expression visitPartition_by_clause(TSqlParser.Partition_by_clauseContext ctx) {
        return new PartitionByClauseExpression(ctx);
    }
}
