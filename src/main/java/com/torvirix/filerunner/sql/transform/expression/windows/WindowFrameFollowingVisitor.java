/*
 * Builds the expression for the FOLLOWING part of a window frame bound. A DECIMAL token, such as
 * the 2 in 2 FOLLOWING, becomes a DecimalExpression built from that token. Other terminals go to
 * the superclass, and the starting result is a WindowFrameFollowingExpression.
 */
package com.torvirix.filerunner.sql.transform.expression.windows;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.scalars.DecimalExpression;
import com.siggemannen.sql.antler.TSqlLexer;

import org.antlr.v4.runtime.tree.TerminalNode;

public class WindowFrameFollowingVisitor extends BaseExpressionVisitor {
    @Override
    protected Expression defaultResult() {
        return new WindowFrameFollowingExpression();
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        if(node.getSymbol().getType() == TSqlLexer.DECIMAL) {
            return new DecimalExpression(node);
        }
        return super.visitTerminal(node);
    }
}
