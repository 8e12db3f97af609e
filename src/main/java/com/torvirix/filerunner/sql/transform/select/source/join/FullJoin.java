/*
 * Full join whose parsing of source, hint and ON condition is all inherited unchanged from
 * BaseJoin.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.select.source.TableSource;
import com.siggemannen.sql.antler.TSqlParser;

public class FullJoin extends BaseJoin {
	public FullJoin(TSqlParser.Join_onContext pt, TableSource parent) {
		super(pt, parent);
	}

}
