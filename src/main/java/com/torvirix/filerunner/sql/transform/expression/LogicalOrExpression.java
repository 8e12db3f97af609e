/*
 * Wraps an OR token as a terminal expression, the counterpart of LogicalAndExpression.
 */
package com.torvirix.filerunner.sql.transform.expression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class LogicalOrExpression extends TerminalExpression {

    public LogicalOrExpression(TerminalNode t) {
        super(t);
    }
}
