/*
 * Shared base for ON-style joins. It reads the joined source, the join hint token and the ON
 * condition from the same parse node, and keeps the enclosing TableSource as parent.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.expression.SearchConditionVisitor;
import com.torvirix.filerunner.sql.transform.select.source.Source;
import com.torvirix.filerunner.sql.transform.select.source.TableSource;
import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.Token;

public class BaseJoin extends JoinExpression {
	private final SearchConditionNot joinOn;
	private final TableSource parent;
	
	protected final Token joinHint;
	
	public BaseJoin(TSqlParser.Join_onContext pt, TableSource parent) {
		super(pt, pt.source!=null?new TableSource(pt.source, new Source(pt.source)):null);
		this.parent = parent;
		this.joinHint = pt.join_hint;
		// A fresh SearchConditionVisitor walks the condition tree and its result is cast to
		// SearchConditionNot. When there is no condition, joinOn is null.
		this.joinOn = pt.cond!=null?(SearchConditionNot) pt.cond.accept(new SearchConditionVisitor()):null;
	}

	public SearchConditionNot getJoinOn() {
		return joinOn;
	}

}
