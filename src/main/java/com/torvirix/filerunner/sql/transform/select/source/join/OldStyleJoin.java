/*
 * One comma-separated entry of a FROM list. It holds a full TableSource for this entry and a
 * second, separately parsed TableSource for the entry before it.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.select.source.TableSource;
import com.siggemannen.sql.antler.TSqlParser;

public class OldStyleJoin extends JoinExpression {
	private final TableSource leftSide;
	
	public OldStyleJoin(TSqlParser.Table_sourceContext pt, final TSqlParser.Table_sourceContext leftSide) {
		super(pt, new TableSource(pt));
		this.leftSide = new TableSource(leftSide);
	}

	public TableSource getLeftSide() {
		return leftSide;
	}
	

}
