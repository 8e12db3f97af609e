/*
 * Turns pasted text or the first column of a result table into one comma-separated line. transform
 * gathers one item per table row or text line, drops empty items, and reduces each with
 * getStringFromLine to its first whitespace-free token, or to a bracketed name that ends the line.
 * supports offers it whenever there are lines, or a one-column table with several rows.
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

public class CSVTransformer implements ICSVTransformer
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
				// Only column 0 is read; a null cell becomes the text NULL through stringify.
				items.add(stringify(model.getValueForDisplay(i, 0)));
			}
		}
		else
		{
			// Splitting on each CR or LF leaves an empty item between the two halves of a CRLF,
			// which the loop below skips.
			items = Arrays.asList(csv.split("[\n\r]"));
		}

		StringBuilder sb = new StringBuilder("");
		int cnt = 0;
		for (String line: items)
		{
			if (line.length() == 0)
				continue;
			
			if (cnt > 0)
			{
				sb.append(", ");
			}
			
			cnt += 1;
			
			sb.append(getStringFromLine(line));	
		}	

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
		return ((lines <= 0)
			&& !(table.filter(model -> model.getColumnCount() == 1 && model.getRowCount() > 1).isPresent()) ? 0 : 1);
	}

	private String getStringFromLine(String line)
	{
		if (line.length() == 0 || !line.matches(".*[^\\s].*"))
			return line;
		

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
		
		// Example: " , 42 abc" yields "42"; the leading comma and everything after the first token
		// are dropped.
		Pattern p = Pattern.compile("^\\s*,?\\s*([^\\s]+)\\s*.*$");
		Matcher m = p.matcher(line);
		
		if (m.matches())
			return m.group(1);
		else
			return line;
	}
}
