/*
 * An always-available choice: supports scores 1 for any input, and transform produces no text,
 * returning null.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.ICSVTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TransformContext;

import java.util.Optional;

public class LeaveTransformer implements ICSVTransformer
{
	@Override
	public String transform(String csv, Optional<IResultSetTable> table, TransformContext context)
	{
		return null;
	}

	@Override
	public int supports(String csv, Optional<IResultSetTable> table, int lines, int cols)
	{
		return 1;
	}

	@Override
	public String getLabel()
	{
		return "Leave";
	}	
}
