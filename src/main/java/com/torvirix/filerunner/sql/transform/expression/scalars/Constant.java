/*
 * Wraps the expression built from a constant rule, keeping the rule context as its source.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser;

public class Constant extends BaseExpression {
    private final Expression expression;

    public Constant(TSqlParser.ConstantContext ctx, Expression ex) {
        super(ctx);

        this.expression = ex;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        // Prints as "Constant: [" plus the inner expression plus "]".
        return "Constant: [" + expression + "]";
    }
}
