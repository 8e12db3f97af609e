/*
 * Leaf node for a string literal token, created by PrimitiveExpressionVisitor when the lexer
 * reports a STRING token.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class StringConstant extends TerminalExpression {
    public StringConstant(TerminalNode terminalNode) {
        super(terminalNode);
    }
}
