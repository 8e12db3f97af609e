/*
 * Leaf node for a local variable token. It records unary minus and bitwise NOT as flags on itself
 * instead of being wrapped in another node.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class VariableExpression extends TerminalExpression implements UnaryNumberExpression {

    /**
     * Both flags start false and change only through negate and bitNot.
     */
    private boolean negate;
    private boolean bitNot;

    public VariableExpression(TerminalNode terminalNode) {
        super(terminalNode);
    }

    public VariableExpression(Token token) {
        super(new TerminalNodeImpl(token));
    }

    @Override
    public UnaryNumberExpression negate() {
        // The flag is toggled rather than set, so a double negation such as - -@x returns it to
        // false; bitNot below works the same way.
        this.negate = !this.negate;
        return this;
    }

    @Override
    public UnaryNumberExpression bitNot() {
        this.bitNot = !this.bitNot;
        return this;
    }

    @Override
    public UnaryNumberExpression currency(String currency) {

        return this;
    }
}
