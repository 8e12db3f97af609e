/*
 * Builds a CAST expression by parsing its inner operand with a fresh ExpressionVisitor at
 * construction. That operand is exposed as the single argument through ArgumentExpression.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.RootExpression;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class CastAsExpression extends RootExpression implements ArgumentExpression {
    private final TSqlParser.CASTContext ctx;
    private final Expression expression;

    private final List<Expression> expressionList = new ArrayList<>();

    public CastAsExpression(TSqlParser.CASTContext ctx) {
        this.ctx = ctx;

        // A CAST without an inner expression leaves the argument list empty and expression null.
        TSqlParser.ExpressionContext ex = ctx.expression();
        if(ex != null) {
            expression = (Expression) ex.accept(new ExpressionVisitor());
            expressionList.add(expression);
        } else {
            expression = null;
        }
    }

    @Override
    public List<? extends Expression> getArguments() {
        // Returns the internal list itself, not a copy.
        return expressionList;
    }
}
