/*
 * Represents an UNPIVOT applied to the enclosing TableSource, with a join source wrapping a Source
 * built from the node and that parent. From the unpivot clause it collects the listed source
 * columns in order, plus the two new column names, each of which is null when absent.
 */
package com.torvirix.filerunner.sql.transform.select.source.join;

import com.torvirix.filerunner.sql.transform.expression.ColumnNameExpression;
import com.torvirix.filerunner.sql.transform.select.source.Source;
import com.torvirix.filerunner.sql.transform.select.source.TableSource;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class Unpivot extends JoinExpression {
	private final List<ColumnNameExpression> columns = new ArrayList<ColumnNameExpression>();
	private final ColumnNameExpression unpivotValue;
	private final ColumnNameExpression unpivotColumn;
	private final TableSource parent;

	public Unpivot(TSqlParser.UnpivotContext pt, TableSource parent) {
		super(pt, new TableSource(pt, new Source(pt, parent)));
		this.parent = parent;
		TSqlParser.Unpivot_clauseContext pivotContext = pt.unpivot_clause();
		if (pivotContext != null) {
			TSqlParser.Full_column_name_listContext pivot_columns = pivotContext.full_column_name_list();
			// A missing column list leaves columns empty while the two names are still read.
			if (pivot_columns != null) {
				List<TSqlParser.Full_column_nameContext> cols = pivot_columns.column;
				for (TSqlParser.Full_column_nameContext col : cols) {
					this.columns.add(new ColumnNameExpression(col));
				}
			}
			// unpivot_column and unpivot_value are separate labeled parts of the clause, and each
			// becomes its own ColumnNameExpression.
			if (pivotContext.unpivot_column != null) {
				this.unpivotColumn = new ColumnNameExpression(pivotContext.unpivot_column);
			} else {
				this.unpivotColumn = null;
			}
			if (pivotContext.unpivot_value != null) {
				this.unpivotValue = new ColumnNameExpression(pivotContext.unpivot_value);
			} else {
				this.unpivotValue = null;
			}
		} else {
			// Without any unpivot clause, both names are null and columns stays empty.
			this.unpivotColumn = null;
			this.unpivotValue = null;
		}
	}

	/**
	 * Returns the unpivot_value name. The unpivot_column name is returned by getUnpivotColumn
	 * instead.
	 */
	public ColumnNameExpression getUnpivotExpression() {
		return this.unpivotValue;
	}

	public ColumnNameExpression getUnpivotColumn() {
		return this.unpivotColumn;
	}

}
