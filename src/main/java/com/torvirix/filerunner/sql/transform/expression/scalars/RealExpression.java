/*
 * DecimalExpression subtype for one real-number token, adding no state or behaviour of its own.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import org.antlr.v4.runtime.tree.TerminalNode;

public class RealExpression extends DecimalExpression {
    public RealExpression(TerminalNode terminalNode) {
        super(terminalNode);
    }
}
