/*
 * Renders rows split by TextSplitter as SELECT statements joined by UNION ALL, with AS column
 * names on the first SELECT only. Each cell is written as NULL, bare, or, for columns TextSplitter
 * lists as string columns, as an N-quoted string with doubled quotes. In preview mode output stops
 * after 101 rows.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.ICSVTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TextSplitter;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TransformContext;

import java.util.List;
import java.util.Optional;

public class UnionAllTransformer implements ICSVTransformer
{

	// TODO: Common base
	@Override
	public String transform(String csv, Optional<IResultSetTable> table, TransformContext context)
	{
		boolean preview = context.isPreview();
		
		TextSplitter ts = new TextSplitter(this, csv, table, context, false);
		
		StringBuilder sb = new StringBuilder(csv == null ? 100 : csv.length());

		int row = 0;
		int col = 0;
		for (List<String> cells : ts.getRows())
		{
			sb.append("");
			if (row != 0)
			{
				sb.append("UNION ALL").append("\n");
			}
			
			sb.append("SELECT\t");
			row++;
			col = 0;

			for (int colIdx = 0; colIdx < ts.getColumnCount(); colIdx++)
			{
				if (col > 0)
					sb.append(", ");

				if (cells.size() > colIdx)
				{
					String object = cells.get(colIdx);
					if (object == null || object.equalsIgnoreCase("NULL")
						|| (object.length() == 0 && !table.isPresent() && !ts.getStringColumns().containsKey(col)))
						sb.append("NULL");
					else
					{
						if (ts.getStringColumns().containsKey(col))
							sb.append("N'");
						sb.append(object.replace("'", "''"));
						if (ts.getStringColumns().containsKey(col))
							sb.append("'");
					}
				}
				else
				{
					// A row shorter than the column count is padded: '' for string columns, NULL
					// for the rest.
					if (ts.getStringColumns().containsKey(col))
						sb.append("''");
					else
						sb.append("NULL");
				}
				
				if (row == 1)
				{
					// Example: rows 1,a and 2,b with columns id and name, the second a string
					// column, give SELECT 1 AS id, N'a' AS name, then UNION ALL and SELECT 2,
					// N'b'.
					sb.append(" AS ").append((String) ts.getColumnNames().get(col));
				}
				
				col++;
			}		
			
			sb.append("\n");
			
			if (preview && row > 100)
				break;
		}

		return sb.toString();
	}

	@Override
	public int supports(String csv, Optional<IResultSetTable> table, int lines, int cols)
	{
		return (lines < 300 ? 1 : 0);	
	}

	@Override
	public String getLabel()
	{
		return "UNION ALL";
	}
}
