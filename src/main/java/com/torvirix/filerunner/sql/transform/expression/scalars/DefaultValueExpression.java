/*
 * Terminal expression for a DEFAULT value token.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class DefaultValueExpression extends TerminalExpression {
    public DefaultValueExpression(TerminalNode node) {
        super(node);
    }
}
