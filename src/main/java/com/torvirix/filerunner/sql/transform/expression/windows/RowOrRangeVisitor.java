/*
 * Builds the expression for a ROWS or RANGE window frame clause. The ROWS and RANGE keyword tokens
 * become RowsExpression and RangeExpression. A frame extent is walked by an anonymous visitor that
 * sends each frame bound to WindowFrameBoundVisitor and each bare PRECEDING part to
 * WindowFramePrecedingVisitor. Any other node starts from a RowOrRangeExpression.
 */
package com.torvirix.filerunner.sql.transform.expression.windows;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.tree.TerminalNode;

public class RowOrRangeVisitor extends BaseExpressionVisitor {
    @Override
    public Expression visitWindow_frame_extent(TSqlParser.Window_frame_extentContext ctx) {
        // The anonymous visitor covers only the extent subtree. Its methods' own ctx parameters
        // shadow the outer one, so each override works on the node it was given, not on the
        // extent.
        return visitAndReturn(new BaseExpressionVisitor() {
            @Override
            public Expression visitWindow_frame_bound(TSqlParser.Window_frame_boundContext ctx) {
                return visitAndReturn2(new WindowFrameBoundVisitor(), ctx);
            }

            @Override
            public Expression visitWindow_frame_preceding(TSqlParser.Window_frame_precedingContext ctx) {
                return visitAndReturn(new WindowFramePrecedingVisitor(), ctx::accept,this);
            }
        }, ex -> (Expression)ex.visitWindow_frame_extent(ctx), this);
    }

    @Override
    public Expression visitTerminal(TerminalNode node) {
        // The token type alone picks the frame unit; any other terminal falls through to the
        // superclass handling.
        switch (node.getSymbol().getType()) {
            case TSqlLexer.RANGE:
                return new RangeExpression();
            case TSqlLexer.ROWS:
                return new RowsExpression();
            default:
                return super.visitTerminal(node);
        }
    }

    @Override
    protected Expression defaultResult() {
        return new RowOrRangeExpression();
    }
}
