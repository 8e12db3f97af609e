/*
 * Holds a table value constructor as rows of expressions, with one row per expression list in the
 * parse node, in parse order. Each row is whatever BaseExpressionVisitor.expressionList returns
 * for its list, so two lists give two rows.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class TableValues extends BaseExpression {
	private final List<List<Expression>> values = new ArrayList<List<Expression>>();
	
	public TableValues(TSqlParser.Table_value_constructorContext pt) {
		super(pt);
		List<TSqlParser.Expression_listContext> exps = pt.exps;
		for (TSqlParser.Expression_listContext el : exps) {
			this.values.add(BaseExpressionVisitor.expressionList(el));
		}
	}

	public List<List<Expression>> getValues() {
		return values;
	}
	
}
