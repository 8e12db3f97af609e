/*
 * Expression for a PARTITION BY clause. The constructor converts the clause's expression list
 * through BaseExpressionVisitor.expressionList and appends each entry, in list order, to the
 * inherited expressions collection. A clause without an expression list adds nothing.
 */
package com.torvirix.filerunner.sql.transform.expression.windows;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser;

public class PartitionByClauseExpression extends BaseExpression {
    public PartitionByClauseExpression(TSqlParser.Partition_by_clauseContext ctx) {
        super(ctx);

        TSqlParser.Expression_listContext ls = ctx.expression_list();
        if(ls != null) {
            for (Expression ex : BaseExpressionVisitor.expressionList(ls)) {
                expressions.add(ex);
            }
            return;
        }
    }
}
