/*
 * SwingX column factory that, after the default width setup, narrows Boolean columns to the header
 * title width plus padding. It also caps how many rows are measured when columns are packed.
 */
package com.torvirix.filerunner.view.core;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class VTableColumnFactory extends ColumnFactory
{

	public static final int DEFAULT_MAX_ROWS_WHEN_CALCULATING_COLUMN_WIDTHS = 100;

	private static final int CHECKBOX_COLUMN_PADDING = 14;
	
	private final JLabel label;

	private int maxRowCountForTablePacking = DEFAULT_MAX_ROWS_WHEN_CALCULATING_COLUMN_WIDTHS;

	public VTableColumnFactory()
	{
		label = new JLabel();
	}

	@Override
	public void configureColumnWidths(JXTable table, TableColumnExt column)
	{
		super.configureColumnWidths(table, column);
		// Boolean columns are detected by the model's column class, in both boxed and primitive
		// form.
		if (isBoolean(table, column))
			setCheckBoxWidth(column);
	}

	private void setCheckBoxWidth(TableColumnExt column)
	{
		// The label is used only for its font metrics. Example: a 30-pixel title gives a max and
		// preferred width of 44.
		int width = SwingUtilities.computeStringWidth(label.getFontMetrics(label.getFont()), column.getTitle()) + CHECKBOX_COLUMN_PADDING;
		column.setMaxWidth(width);
		column.setPreferredWidth(width);
	}

	private boolean isBoolean(JXTable table, TableColumnExt column)
	{
		Class<?> columnClass = table.getModel().getColumnClass(column.getModelIndex());
		return Boolean.class.equals(columnClass) || boolean.class.equals(columnClass);
	}

	public void setMaxRowCountForTablePacking(int value)
	{
		this.maxRowCountForTablePacking = value;
	}

	@Override
	protected int getRowCount(JXTable table)
	{
		// Example: a 5000-row table has only its first 100 rows measured at the default cap.
		return Math.min(super.getRowCount(table), maxRowCountForTablePacking);
	}

}
