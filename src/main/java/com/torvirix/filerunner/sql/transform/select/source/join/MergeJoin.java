/*
 * Join kind built from any parse node. The caller supplies both the join source and the condition
 * already built, instead of having them read from the node.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.expression.SearchConditionNot;
import com.torvirix.filerunner.sql.transform.select.source.TableSource;

import org.antlr.v4.runtime.tree.ParseTree;

public class MergeJoin extends JoinExpression {
	private final SearchConditionNot condition;
	
	public MergeJoin(ParseTree pt, TableSource joinSource, SearchConditionNot condition) {
		super(pt, joinSource);
		this.condition = condition;
	}

	public SearchConditionNot getCondition() {
		return condition;
	}

}
