/*
 * Left join whose parsing of source, hint and ON condition is all inherited unchanged from
 * BaseJoin.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.select.source.TableSource;
import com.siggemannen.sql.antler.TSqlParser;

public class LeftJoin extends BaseJoin {
	public LeftJoin(TSqlParser.Join_onContext pt, TableSource parent) {
		super(pt, parent);
	}

}
