/*
 * Represents a CROSS JOIN. Its right side is the parse node's table_source_item, wrapped with no
 * joins, or null when absent, and its left side is the enclosing TableSource.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.select.source.Source;
import com.torvirix.filerunner.sql.transform.select.source.TableSource;
import com.siggemannen.sql.antler.TSqlParser;

public class CrossJoin extends JoinExpression {
	private final TableSource leftSide;
	
	public CrossJoin(TSqlParser.Cross_joinContext pt, TableSource parent) {
		super(pt, getSourceItem(pt)!=null?new TableSource(getSourceItem(pt), new Source(getSourceItem(pt))):null);
		this.leftSide = parent;
	}
	/**
	 * Static so the constructor can call it inside its super call, before the instance exists.
	 */
	private static TSqlParser.Table_source_itemContext getSourceItem(TSqlParser.Cross_joinContext pt) {
		return pt.table_source_item();
	}

}
