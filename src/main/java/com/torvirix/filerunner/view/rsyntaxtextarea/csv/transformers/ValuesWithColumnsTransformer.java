/*
 * Builds the same VALUES derived table as ValuesTransformer, aliased t with
 * getSafeColumnName-processed column names, but creates its TextSplitter with the last flag set to
 * true. Cell rules, padding of short rows and the 101-row preview cut-off are identical, and both
 * classes report the label Values.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers;

import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.ICSVTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TextSplitter;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TransformContext;

import java.util.List;
import java.util.Optional;

public class ValuesWithColumnsTransformer implements ICSVTransformer
{
	@Override
	public String transform(String csv, Optional<IResultSetTable> table, TransformContext context)
	{
		boolean preview = context.isPreview();
		
		Optional<DatabaseContext> currentContext = context.getCurrentContext();
		
		TextSplitter ts = new TextSplitter(this, csv, table, context, true);

		// The capacity is a fixed 100 rather than the text length; the builder grows as needed.
		StringBuilder sb = new StringBuilder(100);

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
					// Empty pasted cells outside string columns become NULL, while an empty table
					// cell is written as-is.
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
		if (lines < 1)
			return 0;
		else
			return (cols/lines > 0 && (cols % lines == 0 || cols % (lines + 1) == 0) ? 3 : 1);
	}

	@Override
	public String getLabel()
	{
		return "Values";
	}
}
