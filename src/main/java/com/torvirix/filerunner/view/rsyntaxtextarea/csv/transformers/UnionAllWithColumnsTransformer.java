/*
 * Emits the same UNION ALL chain of SELECT statements as UnionAllTransformer. It differs in two
 * ways: it builds its TextSplitter with the last flag set to true, and it passes each first-row
 * alias through getSafeColumnName with the current database context. Cells become NULL, N-quoted
 * strings or bare values by the same rules, and preview mode stops after 101 rows.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.ICSVTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TextSplitter;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TransformContext;

import java.util.List;
import java.util.Optional;

public class UnionAllWithColumnsTransformer implements ICSVTransformer
{

	// TODO: Common base
	@Override
	public String transform(String csv, Optional<IResultSetTable> table, TransformContext context)
	{
		boolean preview = context.isPreview();
		
		TextSplitter ts = new TextSplitter(this, csv, table, context, true);
		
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
					// NULL is written for a null cell, for the text NULL in any letter case, and
					// for an empty pasted cell outside the string columns; an empty table cell is
					// written as-is.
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
					if (ts.getStringColumns().containsKey(col))
						sb.append("''");
					else
						sb.append("NULL");
				}
				
				if (row == 1)
				{
					sb.append(" AS ").append(getSafeColumnName((String) ts.getColumnNames().get(col), context.getCurrentContext()));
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
		// Offered only for 2 to 299 lines, unlike UnionAllTransformer, which also accepts 0 or 1.
		return ((lines < 300 && lines > 1) ? 1 : 0);	
	}

	@Override
	public String getLabel()
	{
		return "Headed UNION ALL";
	}
}
