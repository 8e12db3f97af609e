/*
 * Wraps one column entry of an index column list from the T-SQL parse tree, keeping the column
 * name and its sort direction.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser;

public class ColumnOrder extends BaseExpression {

	public enum OrderBy {
		ASC, DESC, UNDEFINED
	}

	private final SQLName name;

	private final OrderBy orderBy;

	public ColumnOrder(TSqlParser.Column_name_with_orderContext context) {
		super(context);

		this.name = context.id() != null ? new SQLName(context.id()) : null;

		// A column written without ASC or DESC gets UNDEFINED rather than ASC, so callers can tell
		// an explicit ascending order from an omitted one.
		if (context.ASC() != null) {
			this.orderBy = OrderBy.ASC;
		} else if (context.DESC() != null) {
			this.orderBy = OrderBy.DESC;
		} else {
			this.orderBy = OrderBy.UNDEFINED;
		}
	}

	public SQLName getName() {
		return name;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

}
