/*
 * Wraps a WITH clause, building one CTE for each common table expression in parse order.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class WithCTE extends BaseExpression {
	private final List<CTE> ctes = new ArrayList<>();

	public WithCTE(TSqlParser.With_expressionContext pt) {
		super(pt);
		for (TSqlParser.Common_table_expressionContext cte : pt.ctes) {
			this.ctes.add(new CTE(cte));
		}
	}

	/**
	 * Returns the live internal list, so changes made by callers show up here.
	 */
	public List<CTE> getCtes() {
		return ctes;
	}

}
