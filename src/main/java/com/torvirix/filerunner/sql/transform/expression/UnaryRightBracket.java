/*
 * Terminal expression marking a right bracket token.
 */
package com.torvirix.filerunner.sql.transform.expression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class UnaryRightBracket extends TerminalExpression {
    public UnaryRightBracket(TerminalNode node) {
        super(node);
    }
}
