/*
 * For each cell, a DefaultTableCellRenderer resolves the text, selection colours, font, icon and
 * alignment, and copyProperties copies them onto this label, which then applies its own 8-pixel
 * padding. The html.disable client property makes text containing tags display literally.
 * Validation and repaint are no-ops because the label is only stamped into cells, not placed as a
 * live component.
 */
package com.torvirix.filerunner.view.core;

import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class VTableCellRenderer extends JLabel implements TableCellRenderer
{

	protected final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(8, 8, 8, 8);
	private final DefaultTableCellRenderer renderer;

	public VTableCellRenderer()
	{
		setName("Table.cellRenderer");
		putClientProperty("html.disable", Boolean.TRUE);
		renderer = new DefaultTableCellRenderer();
	}

	public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The delegate applies selection and focus colours for this cell before they are copied.
		renderer.getTableCellRendererComponent(table, getValueToRender(value), isSelected, hasFocus, row,
				column);
		copyProperties();
		// Set after copyProperties, so the padding replaces the border copied from the delegate.
		setBorder(DEFAULT_BORDER);
		setEnabled(table.isEnabled());
		setOpaque(true);
		return this;
	}

	private Object getValueToRender(Object obj)
	{

		return obj;
	}


	private void copyProperties()
	{

		setText(renderer.getText());
		setToolTipText(renderer.getToolTipText());
		setBorder(renderer.getBorder());
		setBackground(renderer.getBackground());
		setForeground(renderer.getForeground());
		setFont(renderer.getFont());
		setIcon(renderer.getIcon());
		setHorizontalAlignment(renderer.getHorizontalAlignment());
	}

	/**
	 * Set on the delegate, which resets only its text for each cell, so the icon carries over to
	 * every cell; the two setters below work the same way.
	 */
	public void setRendererIcon(Icon icon)
	{
		renderer.setIcon(icon);
	}

	public void setConstantHorizontalAlignment(int alignment)
	{
		renderer.setHorizontalAlignment(alignment);
	}
	
	public void setConstantToolTipText(String toolTip)
	{
		renderer.setToolTipText(toolTip);
	}

	/**
	 * No-ops skip layout and repaint work for each stamped cell.
	 */
	@Override
	public void invalidate()
	{
	}

	@Override
	public void validate()
	{
	}

	@Override
	public void revalidate()
	{
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height)
	{
	}

	@Override
	public void repaint(Rectangle r)
	{
	}

	@Override
	public void repaint()
	{
	}

}
