/*
 * Builds the first table source of a comma-separated FROM list and turns each further entry into
 * an old-style join appended to that source's join list. With no entries, source is null.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.select.source.join.OldStyleJoin;
import com.siggemannen.sql.antler.TSqlParser;

public class TableSources extends BaseExpression {
	private final TableSource source;
	
	public TableSources(TSqlParser.Table_sourcesContext ctx) {
		super(ctx);
		if (ctx.source.size()>0) {
			TableSource source = new TableSource(ctx.source.get(0));
			this.source = source;
			for (int i=1;i<ctx.source.size();i++) {
				// For FROM a, b, c this adds a join for b with left side a and one for c with left
				// side b, after a's own explicit joins.
				source.getJoins().add(new JoinPart(new OldStyleJoin(ctx.source.get(i), ctx.source.get(i-1))));
			}
		} else {
			this.source = null;
		}
	}

	public TableSource getSource() {
		return source;
	}
	
	public String toString() {
		return getSource().toString();
	}

}
