/*
 * Models an ORDER BY clause. Each ordering item becomes an OrderByExpression kept both in orderBys
 * and in the shared child list. The OFFSET and FETCH part is captured in a nested
 * OffsetExpression.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Token;

public class OrderByClauseExpression extends BaseExpression {

    private final List<OrderByExpression> orderBys = new ArrayList<>();
    private final OffsetExpression offset;

    public OrderByClauseExpression(TSqlParser.Order_by_clauseContext ctx) {
        super(ctx);
        List<TSqlParser.Order_by_expressionContext> exps = ctx.order_bys;
        for (TSqlParser.Order_by_expressionContext oe : exps) {
            var orderBy = new OrderByExpression(oe);
            orderBys.add(orderBy);
            expressions.add(orderBy);
        }
        // Built even when the clause has no OFFSET or FETCH; its expressions and tokens are then
        // null.
        offset = new OffsetExpression(ctx);
    }



    /**
     * Holds the parsed offset and fetch expressions, each from a fresh ExpressionVisitor, plus the
     * raw offset-rows, fetch and fetch-rows tokens as they appeared in the source.
     */
    private static class OffsetExpression extends BaseExpression {

        private Expression offset;
        private Expression fetchOffset;

        Token offsetRowsToken;
        Token fetchOffsetToken;
        Token fetchRowsToken;

        public OffsetExpression(TSqlParser.Order_by_clauseContext ctx) {
            super(ctx);
            var offsetExp = ctx.offset_exp;
            if (offsetExp != null) {
                offset = offsetExp.accept(new ExpressionVisitor());
            }

            offsetRowsToken = ctx.offset_rows;
            fetchOffsetToken = ctx.fetch_offset;
            fetchRowsToken = ctx.fetch_rows;

            var fetchExp = ctx.fetch_exp;
            if (fetchExp != null) {
                fetchOffset = fetchExp.accept(new ExpressionVisitor());
            }


        }
    }
}
