/*
 * Default result node for a ROWS or RANGE frame clause; no members.
 */
package com.torvirix.filerunner.sql.transform.expression.windows;

import com.torvirix.filerunner.sql.transform.expression.RootExpression;

public class RowOrRangeExpression extends RootExpression {
}
