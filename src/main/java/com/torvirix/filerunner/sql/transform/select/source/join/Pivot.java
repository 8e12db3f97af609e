/*
 * Represents a PIVOT applied to the enclosing TableSource, whose join source wraps a Source built
 * from the pivot node and that parent. From the pivot clause it reads the aliased output columns,
 * the pivoted column name and the aggregate function.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.expression.ColumnNameExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.aggregate.AggregateFunction;
import com.torvirix.filerunner.sql.transform.select.source.ColumnAlias;
import com.torvirix.filerunner.sql.transform.select.source.Source;
import com.torvirix.filerunner.sql.transform.select.source.TableSource;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class Pivot extends JoinExpression {
	private final List<ColumnAlias> columns = new ArrayList<ColumnAlias>();
	private final AggregateFunction aggregate;
	private final ColumnNameExpression columnName;
	private final TableSource parent;
	
	public Pivot(TSqlParser.PivotContext pt, TableSource parent) {
		super(pt, new TableSource(pt, new Source(pt, parent)));
		this.parent = parent;
		TSqlParser.Pivot_clauseContext pivotContext = pt.pivot_clause();
		if (pivotContext != null) {
			columns.addAll(ColumnAlias.parse(pivotContext.column_alias_list()));
			columnName = pivotContext.full_column_name() != null ? new ColumnNameExpression(pivotContext.full_column_name()) : null;
			aggregate = pivotContext.aggregate_windowed_function() != null ? new AggregateFunction(pivotContext.aggregate_windowed_function()) : null;
		} else {
			aggregate = null;
			columnName = null;
		}
	}
	

}
