/*
 * Unary plus token whose aggregate passes a following number through add and returns that result
 * in place of the sign. Unlike MinusSignExpression, it also returns any other result in place of
 * the sign, after recording it.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.torvirix.filerunner.sql.transform.expression.scalars.UnaryNumberExpression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class PlusSignExpression extends BaseExpression {

    public PlusSignExpression(TerminalNode t) {
        super(t);
    }

    @Override
    public Expression aggregate(Expression nextResult) {
        if (nextResult instanceof UnaryNumberExpression) {
            var e = (Expression) ((UnaryNumberExpression) nextResult).add();
            expressions.add(e);
            return e;
        } else {
            expressions.add(nextResult);
            return nextResult;
        }
    }
}
