/*
 * Marker node that RowOrRangeVisitor returns for the ROWS keyword token.
 */
package com.torvirix.filerunner.sql.transform.expression.windows;

import com.torvirix.filerunner.sql.transform.expression.RootExpression;

public class RowsExpression extends RootExpression {

}
