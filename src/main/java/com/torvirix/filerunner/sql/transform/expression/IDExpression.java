/*
 * Wraps an identifier token; FullExpression reads its text as a collation name.
 */
package com.torvirix.filerunner.sql.transform.expression;

import org.antlr.v4.runtime.tree.TerminalNode;

public class IDExpression extends TerminalExpression {

    public IDExpression(TerminalNode t) {
        super(t);
    }
}
