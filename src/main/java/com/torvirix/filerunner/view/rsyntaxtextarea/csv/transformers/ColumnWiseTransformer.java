/*
 * Lists pasted lines, or the first column of a result table, as comma-separated items. transform
 * collects the items, skips empty ones and trims each with getStringFromLine. More than 20 items,
 * or text over 100 characters, switches to one item per line. supports accepts text whose
 * separator count looks like a table, or lines with no separators at all.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.ICSVTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TransformContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColumnWiseTransformer implements ICSVTransformer
{
	@Override
	public String transform(String csv, Optional<IResultSetTable> table, TransformContext context)
	{
		List<String> items;
		if (table.isPresent())
		{
			IResultSetTable model = table.get();
		
			items = new ArrayList<>();
			for (int i = 0; i < model.getRowCount(); i++)
			{
				items.add(stringify(model.getValueForDisplay(i, 0)));
			}
		}
		else
		{
			items = Arrays.asList(csv.split("[\n\r]"));
		}

		StringBuilder sb = new StringBuilder("");
		boolean newLines = false;
		// csv may be null when the items come from the table, hence the check. Example: items a
		// and b give "a, b" normally, or tab, a, newline, comma, tab, b, newline in the multi-line
		// layout.
		if (items.size() > 20 || (csv != null && csv.length() > 100))
		{
			newLines = true;
		}
		if (newLines)
			sb.append("\t");
		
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
			
			sb.append(getStringFromLine(line));
			
			if (newLines)
				sb.append("\n");
			
		}

		return sb.toString();
	}

	private String stringify(Object value)
	{
		if (value == null)
			return "NULL";
		
		return value.toString();
	}
	
	private String getStringFromLine(String line)
	{
		if (line.length() == 0 || !line.matches(".*[^\\s].*"))
			return line;

		// Doubled ]] are swapped for a newline during the match and restored after it; this branch
		// only wins when the bracketed text runs to the end of the line.
		if (line.contains("]")) // Look for nested [], probably SQL fields
		{
			String strex = line.replace("]]", "\n");
			Pattern p2 = Pattern.compile("^\\s*,?\\s*(\\[.*\\])\\s*");
			Matcher m2 = p2.matcher(strex);
			
			if (m2.matches())
			{
				return m2.group(1).replace("\n", "]]");
			}			
		}
		
		Pattern p = Pattern.compile("^\\s*,?\\s*([^\\s]+)\\s*.*$");
		Matcher m = p.matcher(line);
		
		if (m.matches())
			return m.group(1);
		else
			return line;
	}
	
	@Override
	public int supports(String csv, Optional<IResultSetTable> table, int lines, int cols)
	{
		// cols/lines > 0 needs at least as many separators as lines; e.g. 3 lines with 6 or 8
		// separators pass, with 2 or 7 they do not.
		boolean tableLookingString = lines > 0 && cols/lines > 0 && (cols % lines == 0 || cols % (lines + 1) == 0);
		boolean columnLookingString = lines > 0 && cols == 0;

		// Only the last character is tested against a pattern needing at least three characters,
		// so a single line without separators is never taken as a column here.
		if (columnLookingString && lines == 1 && !csv.substring(csv.length() - 1).matches(".+\n\\S"))
		{
			columnLookingString = false;
		}
		
		return ((columnLookingString || tableLookingString) ? 1 : 0);
	}

	@Override
	public String getLabel()
	{
		return "Column-wise";
	}
}
