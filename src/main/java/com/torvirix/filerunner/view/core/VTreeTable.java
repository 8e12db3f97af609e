package com.torvirix.filerunner.view.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;

import org.fife.ui.rsyntaxtextarea.focusabletip.FocusableComponentTip;
import org.jdesktop.swingx.JXTreeTable;

/**
 * The tree-table counterpart of {@link VTable}: the same grid colour, and a cell too narrow for
 * its text shows the whole text in a focusable tip (plan properties such as predicates and
 * statement texts are long).
 */
public class VTreeTable extends JXTreeTable {

	private final FocusableComponentTip focusableTip = new FocusableComponentTip(this, null);

	public VTreeTable()
	{
		super();
		setGridColor(new Color(223, 220, 214));
	}

	@Override
	public String getToolTipText(MouseEvent event)
	{
		String tip = super.getToolTipText(event);
		if (tip != null)
			return tip;
		Point p = event.getPoint();
		int row = rowAtPoint(p);
		int column = columnAtPoint(p);
		String text = null;
		if (row != -1 && column != -1)
		{
			TableCellRenderer renderer = getCellRenderer(row, column);
			Component c = prepareRenderer(renderer, row, column);
			// The tree column's renderer is the tree itself, which is no label: only plain cells
			// get the tip.
			if (c instanceof JLabel && c.getPreferredSize().width > getCellRect(row, column, false).width)
				text = ((JLabel) c).getText();
		}
		if (text != null && !text.isEmpty())
		{
			focusableTip.setImageBase(null);
			focusableTip.toolTipRequested(p, text);
		}
		else
			focusableTip.possiblyDisposeOfTipWindow();
		// Swing shows no tooltip of its own next to the focusable tip.
		return null;
	}
}
