/*
 * A table cell renderer with the same label and icon handling as LabelledCellRenderer, built on
 * top of VTableCellRenderer's rendering of each cell.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.view.IconCache;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;

public class LabelledColumnCellRenderer extends VTableCellRenderer {


	/**
	 * True picks IconCache's small icons, the default, and false the regular ones.
	 */
	private final boolean	smallIcons;

	public LabelledColumnCellRenderer() {
		this(true);
	}

	public LabelledColumnCellRenderer(final boolean smallIcons) {
		this.smallIcons = smallIcons;
	}

	@Override
	public JLabel getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		// The base rendering comes first; text and icon change only for ILabel and IIcon values.
		JLabel jl = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value != null) {
			if (value instanceof ILabel) {
				jl.setText(((ILabel) value).getLabel());
			}
			// When the item gives no icon name, or IconCache finds nothing for it, the label keeps
			// whatever icon the base rendering gave it.
			if (value instanceof IIcon) {
				String icon = ((IIcon) value).getIcon();
				if (icon != null) {
					ImageIcon smallIcon;
					if (smallIcons) {
						smallIcon = IconCache.getCachedSmallIcon(icon);
					} else {
						smallIcon = IconCache.getCachedRegularIcon(icon);
					}
					if (smallIcon != null) {
						jl.setIcon(smallIcon);
					}
				}
			}
		}
		return jl;
	}
}
