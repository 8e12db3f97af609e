/*
 * Narrows the inherited visitTable_sources result to Expression, so a base result that is not an
 * Expression fails here with a ClassCastException.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser;

public class TableSourcesVisitor extends BaseExpressionVisitor {
	public Expression visitTable_sources(TSqlParser.Table_sourcesContext ctx) {
		return (Expression) super.visitTable_sources(ctx);
	}

}
