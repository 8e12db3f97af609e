/*
 * Operations a numeric operand applies to itself when a unary minus, plus, bitwise NOT or currency
 * sign precedes it.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

public interface UnaryNumberExpression {
    UnaryNumberExpression negate();

    /**
     * Unary plus leaves the value unchanged, so by default the operand returns itself.
     */
    default UnaryNumberExpression add() {
        return this;
    }

    UnaryNumberExpression bitNot();

    UnaryNumberExpression currency(String s);
}
