/*
 * Leaf expression that wraps one terminal token and adds nothing beyond TerminalExpression, so it
 * is told apart only by its type.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.TerminalExpression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class RowGUIDExpression extends TerminalExpression {
    public RowGUIDExpression(TerminalNode terminalNode) {
        super(terminalNode);
    }
}
