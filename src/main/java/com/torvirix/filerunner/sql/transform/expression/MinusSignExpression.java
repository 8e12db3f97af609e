/*
 * Unary minus token that, while its children are folded, turns a following number into its negated
 * form and returns that instead of itself. Any other result is just recorded, and the sign stays
 * the result.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.torvirix.filerunner.sql.transform.expression.scalars.UnaryNumberExpression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class MinusSignExpression extends BaseExpression {

    public MinusSignExpression(TerminalNode t) {
        super(t);
    }

    @Override
    public Expression aggregate(Expression nextResult) {
        if (nextResult instanceof UnaryNumberExpression) {
            var e = (Expression) ((UnaryNumberExpression) nextResult).negate();
            expressions.add(e);
            return e;
        } else {
            expressions.add(nextResult);
            return this;
        }
    }
}
