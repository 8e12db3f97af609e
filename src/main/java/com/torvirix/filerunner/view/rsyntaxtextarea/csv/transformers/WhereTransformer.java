/*
 * Turns the rows of a result table into a SQL condition. Each row's cells become column = value
 * tests joined by AND, and rows are joined by OR. Null cells use IS NULL, and columns that
 * isString marks are N-quoted with doubled quotes. A single column over several rows without nulls
 * is instead returned as a deduplicated IN list. The table must be present, as table.get() is
 * called without a check.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers;

import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.ICSVTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TransformContext;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class WhereTransformer implements ICSVTransformer
{
	@Override
	public String transform(String csv, Optional<IResultSetTable> table, TransformContext context)
	{
		boolean preview = context.isPreview();
		
		Optional<DatabaseContext> currentContext = context.getCurrentContext();
		
		IResultSetTable resultSetTableModel = table.get();
		
		StringBuilder sb = new StringBuilder(resultSetTableModel.getRowCount() * resultSetTableModel.getColumnCount() * 10);

		// The IN shortcut starts enabled only for one column with several rows and is turned off
		// by the first null value, so such rows keep their IS NULL test.
		boolean useInbuilder = resultSetTableModel.getColumnCount() == 1 && resultSetTableModel.getRowCount() > 1;
		Set<String> inValues = new LinkedHashSet<>();

		AtomicInteger row = new AtomicInteger(0);
		if (resultSetTableModel.getRowCount() > 1)
			sb.append("(\n");
		// In preview mode the loop stops once 51 rows are written, and the IN list is built from
		// those same rows.
		for (int i = 0; i < resultSetTableModel.getRowCount() && (!preview || row.get() <= 50); i++)
		{
			if (row.get() != 0)
			{
				sb.append("\tOR\t");
				if (resultSetTableModel.getColumnCount() > 1)
					sb.append("(\n\t");
			}
			else if (resultSetTableModel.getColumnCount() > 1 || resultSetTableModel.getRowCount() > 1)
			{
				// Example: two rows of two columns give "(", then "(a = 1 AND b = N'x')", "OR (a =
				// 2 AND b = N'y')", then ")"; a single row with a single column gives just "a =
				// 1".
				if (resultSetTableModel.getColumnCount() > 1 && resultSetTableModel.getRowCount() > 1)
					sb.append("\t(");
				sb.append("\n\t");
			}

			row.incrementAndGet();

			int col = 0;

			for (int colIdx = 0; colIdx < resultSetTableModel.getColumnCount(); colIdx++)
			{
				boolean isString = isString(resultSetTableModel, col);

				if (col > 0)
					sb.append("\n\tAND\t");
				else if (resultSetTableModel.getColumnCount() > 1)
					sb.append("\t");

				String object = resultSetTableModel.getValueForDisplay(i, colIdx);
				
				if (useInbuilder)
				{
					if (object == null)
						useInbuilder = false;
					else
						inValues.add(isString ? "N'" + object.replace("'", "''") + "'" : object);
				}

				sb.append(getSafeColumnName(resultSetTableModel.getColumnName(col), currentContext)).append((object == null ? " IS " : " = "));
				if (object != null && isString)
					sb.append("N'");

				sb.append(object == null ? "NULL" : object.replace("'", "''"));

				if (object != null && isString)
					sb.append("'");

				col++;
			}

			if (resultSetTableModel.getColumnCount() > 1 || resultSetTableModel.getRowCount() > 1)
			{
				if (resultSetTableModel.getColumnCount() > 1 && resultSetTableModel.getRowCount() > 1)
					sb.append("\n\t)");
				sb.append("\n");
			}
		}
		if (resultSetTableModel.getRowCount() > 1)
			sb.append(")");

		if (useInbuilder && inValues.size() > 0)
		{
			// The OR text built above is discarded here. Example: column a with values 1, 2, 1
			// becomes "a IN (1, 2)", since the set keeps each value once.
			sb = new StringBuilder(getSafeColumnName(resultSetTableModel.getColumnName(0), currentContext) + " IN (");
			
			int cnt = 0;
			for (String val: inValues)
			{
				if (cnt > 0)
					sb.append("\n\t,\t");
				else
					sb.append("\n\t\t");
				
				cnt++;

				sb.append(val);
			}

			sb.append("\n\t)");
		}

		return sb.toString();
	}
	
	@Override
	public int supports(String csv, Optional<IResultSetTable> table, int lines, int cols)
	{
		return (table.map(IResultSetTable::getRowCount).orElse(101) <= 100 ? 1 : 0);
	}
	
	@Override
	public String getLabel()
	{
		return "Where";
	}
}
