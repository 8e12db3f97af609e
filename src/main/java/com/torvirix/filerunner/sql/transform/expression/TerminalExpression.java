/*
 * Base for expressions built from one lexer token, keeping its text and Token for printing and
 * position. The superclass receives the token's parent rule, not the token itself.
 */
package com.torvirix.filerunner.sql.transform.expression;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class TerminalExpression extends BaseExpression {
    final protected String terminal;
    private final Token token;

    public TerminalExpression(TerminalNode node) {
        // A TerminalNodeImpl built straight from a Token has no parent, so the Token constructor
        // passes null here.
        super(node.getParent());
        this.terminal = node.getText();
        this.token = node.getSymbol();
    }

    public TerminalExpression(Token token) {
        // Wraps the token in a terminal node so that both constructors share one path.
        this(new TerminalNodeImpl(token));
    }

    public String getTerminal() {
        return terminal;
    }

    @Override
    public String toString() {
        return terminal;
    }

    public Token getToken() {
        return token;
    }
}
