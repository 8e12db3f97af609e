/*
 * Default result node for the FOLLOWING part of a frame bound.
 */
package com.torvirix.filerunner.sql.transform.expression.windows;

import com.torvirix.filerunner.sql.transform.expression.RootExpression;

public class WindowFrameFollowingExpression extends RootExpression {
}
