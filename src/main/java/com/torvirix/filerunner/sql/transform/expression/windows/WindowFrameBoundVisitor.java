/*
 * Sends one window frame bound to the visitor for its direction through visitAndReturn2. PRECEDING
 * parts go to WindowFramePrecedingVisitor and FOLLOWING parts to WindowFrameFollowingVisitor.
 * RowOrRangeVisitor creates one for each frame bound it meets inside an extent.
 */
package com.torvirix.filerunner.sql.transform.expression.windows;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser;

public class WindowFrameBoundVisitor extends BaseExpressionVisitor {
    @Override
    public Expression visitWindow_frame_preceding(TSqlParser.Window_frame_precedingContext ctx) {
        return visitAndReturn2(new WindowFramePrecedingVisitor(), ctx);
    }

    @Override
    public Expression visitWindow_frame_following(TSqlParser.Window_frame_followingContext ctx) {
        return visitAndReturn2(new WindowFrameFollowingVisitor(), ctx);
    }
}
