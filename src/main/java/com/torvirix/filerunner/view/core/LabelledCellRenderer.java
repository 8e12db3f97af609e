/*
 * A list cell renderer that shows ILabel items by their label and IIcon items with an icon from
 * IconCache, in the small or regular size chosen at construction.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.view.IconCache;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

public class LabelledCellRenderer extends DefaultListCellRenderer {

	/**
	 * True picks IconCache's small icons and false the regular ones; the no-argument constructor
	 * uses small.
	 */
	private final boolean	smallIcons;

	public LabelledCellRenderer() {
		this(true);
	}

	public LabelledCellRenderer(final boolean smallIcons) {
		this.smallIcons = smallIcons;
	}

	@Override
	public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		// Starts from the default rendering of value, so items that are neither ILabel nor IIcon
		// look as in a plain list.
		JLabel jl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value != null) {
			if (value instanceof ILabel) {
				jl.setText(((ILabel) value).getLabel());
			}
			// A null icon name, or a name IconCache returns nothing for, leaves the label without
			// a new icon.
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
