/*
 * Leaf node for a NULL keyword token, created by PrimitiveExpressionVisitor when the lexer reports
 * a NULL token.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class NullExpression extends TerminalExpression {
    public NullExpression(TerminalNode terminalNode) {
        super(terminalNode);
    }
}
