/*
 * Renders rows split by TextSplitter as a derived table: a VALUES list of parenthesized rows
 * aliased as t, followed by the column names run through getSafeColumnName for the current
 * database context. Cells follow the same NULL, N-quoted string and bare-value rules as the UNION
 * ALL transformers. Short rows are padded, and preview mode stops after 101 rows.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers;

import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.ICSVTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TextSplitter;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TransformContext;

import java.util.List;
import java.util.Optional;

public class ValuesTransformer implements ICSVTransformer
{
	@Override
	public String transform(String csv, Optional<IResultSetTable> table, TransformContext context)
	{
		boolean preview = context.isPreview();
		
		Optional<DatabaseContext> currentContext = context.getCurrentContext();
		
		TextSplitter ts = new TextSplitter(this, csv, table, context, false);

		StringBuilder sb = new StringBuilder(csv == null ? 100 : csv.length());

		sb.append("(\n\tVALUES");

		int row = 0;
		int col = 0;
		for (List<String> cells : ts.getRows())
		{
			sb.append("");
			if (row != 0)
				sb.append("\t,\t(");
			else
				sb.append("\t(");
			row++;
			col = 0;

			for (int colIdx = 0; colIdx < ts.getColumnCount(); colIdx++)
			{
				if (col > 0)
					sb.append(", ");

				if (cells.size() > colIdx)
				{
					String object = cells.get(colIdx);
					if (object == null || object.equalsIgnoreCase("NULL") || (object.length() == 0 && !table.isPresent() && !ts.getStringColumns().containsKey(col)))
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

				col++;
			}

			sb.append(")\n");

			if (preview && row > 100)
				break;
		}

		sb.append(") t (");
		for (int z = 0; z < ts.getColumnCount(); z++)
		{
			if (z > 0)
				sb.append(",");
			sb.append(getSafeColumnName((String) ts.getColumnNames().get(z), currentContext));
		}
		sb.append(")\n");

		return sb.toString();
	}

	@Override
	public int supports(String csv, Optional<IResultSetTable> table, int lines, int cols)
	{
		// Never returns 0. Text scores 2 when it has at least as many separators as lines and the
		// count divides by the line count or by one more than it; anything else scores 1.
		return (lines > 0 && cols/lines > 0 && (cols % lines == 0 || cols % (lines + 1) == 0) ? 2 : 1);
	}

	@Override
	public String getLabel()
	{
		return "Values";
	}
}
