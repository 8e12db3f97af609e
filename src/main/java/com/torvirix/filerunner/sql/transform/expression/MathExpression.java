/*
 * Binary arithmetic node built by FullExpression, holding the left operand, operator and right
 * operand in fields. Each package-private setter also appends to expressions, so the list follows
 * call order; FullExpression's calls give left, operator, right.
 */
package com.torvirix.filerunner.sql.transform.expression;

public class MathExpression extends FullExpression {

    private Expression left;
    private ArithmeticOperatorExpression operator;
    private Expression right;

    void setLeft(Expression ftx) {
        left = ftx;
        expressions.add(ftx);
    }
    void setRight(Expression ftx) {
        right = ftx;
        expressions.add(ftx);
    }
    void setOperator(ArithmeticOperatorExpression mbe) {
        operator = mbe;
        expressions.add(mbe);
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public ArithmeticOperatorExpression getOperator() {
        return operator;
    }
}
