/*
 * Builds a parenthesized SQL IN list from pasted lines or from the first column of a one-column
 * result table. Items go into a LinkedHashSet, so duplicates collapse while first-seen order
 * stays. If isString reports any item as text, every item is quoted with embedded quotes doubled;
 * otherwise values are written bare.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.ICSVTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TransformContext;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class InTransformer implements ICSVTransformer
{
	@Override
	public String transform(String csv, Optional<IResultSetTable> table, TransformContext context)
	{
		boolean hasString = false;
		
		Set<String> items;
		if (table.isPresent())
		{
			IResultSetTable model = table.get();
		
			items = new LinkedHashSet<>();
			for (int i = 0; i < model.getRowCount(); i++)
			{
				items.add(stringify(model.getValueForDisplay(i, 0)));
			}
		}
		else
		{
			items = new LinkedHashSet<>(Arrays.asList(csv.split("[\n\r]")));
		}
		
		for (String line: items)
		{
			if (isString(line))
			{
				hasString = true;
				break;
			}
		}

		StringBuilder sb = new StringBuilder("(");
		boolean newLines = false;
		// The size counts distinct items, so repeated lines do not push the list into the
		// multi-line layout.
		if (items.size() > 20 || (csv != null && csv.length() > 100))
		{
			newLines = true;
		}
		if (newLines)
			sb.append("\n\t");
		
		int cnt = 0;
		for (String line: items)
		{
			if (line.length() == 0)
				continue;
			
			if (cnt > 0)
			{
				sb.append(",");
				sb.append(newLines ? "\t" : " ");
			}
			
			cnt += 1;

			// Example: items 1 and x, with x flagged as text, give ('1', 'x'); items 1 and 2, if
			// neither is flagged, give (1, 2).
			if (hasString)
				sb.append("'");
			sb.append(line.replace("'", "''"));
			if (hasString)
				sb.append("'");

			if (newLines)
				sb.append("\n");
			
		}

		sb.append(")");
		return sb.toString();
	}

	private String stringify(Object value)
	{
		if (value == null)
			return "NULL";
		
		return value.toString();
	}	
	
	@Override
	public int supports(String csv, Optional<IResultSetTable> table, int lines, int cols)
	{
		// With a table, only the column count matters: exactly one column qualifies.
		if (table.isPresent())
			return (table.get().getColumnCount() == 1 ? 1 : 0);
		
		if (csv == null || csv.length() == 0)
			return 0;
		
		boolean columnLookingString = (lines > 0 && cols == 0);

		if (columnLookingString && lines == 1 && !csv.substring(csv.length() - 1).matches(".+\n\\S"))
		{
			columnLookingString = false;
		}
		
		return columnLookingString ? 1 : 0;
	}

	@Override
	public String getLabel()
	{
		return "In";
	}
}
