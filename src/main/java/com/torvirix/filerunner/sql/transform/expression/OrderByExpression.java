/*
 * One ORDER BY item: the sort expression, parsed with its own ExpressionVisitor, and its
 * direction, taken from the ASC or DESC token.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.Token;

public class OrderByExpression extends BaseExpression {

    private final Expression expression;
    /**
     * Three-valued: true for ASC, false for DESC, and null when no direction was written.
     */
    private final Boolean asc;
    private final Token orderBy;

    public OrderByExpression(TSqlParser.Order_by_expressionContext ctx) {
        super(ctx);
            if (ctx.order_by != null) {
            expression = ctx.order_by.accept(new ExpressionVisitor());
            expressions.add(expression);
        } else {
            // With no sort expression, nothing is added to the child list and getExpression
            // returns null.
            expression = null;
        }

            var ascToken = ctx.ascending;
            var descToken = ctx.descending;

            if (ascToken != null) {
                orderBy = ascToken;
                asc = true;
            } else if (descToken != null) {
                asc = false;
                orderBy = descToken;
            } else {
                asc = null;
                orderBy = null;
            }

    }

    public boolean isAscending() {
        // A missing direction counts as ascending, so ORDER BY x with no keyword gives true.
        return asc == null || asc;
    }

    public Expression getExpression() {
        return expression;
    }
}
