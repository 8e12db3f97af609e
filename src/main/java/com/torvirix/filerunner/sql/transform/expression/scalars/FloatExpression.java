/*
 * Float literal sharing DecimalExpression's sign, currency and bit-not handling.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import org.antlr.v4.runtime.tree.TerminalNode;

public class FloatExpression extends DecimalExpression {
    public FloatExpression(TerminalNode node) {
        super(node);
    }
}
