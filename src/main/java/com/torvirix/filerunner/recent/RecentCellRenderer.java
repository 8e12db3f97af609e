package com.torvirix.filerunner.recent;

import java.awt.Component;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a recent file as a link-like name followed by its folder, with the full path as tooltip.
 */
public class RecentCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Same padding as the date column's VTableCellRenderer, so both give the same row height.
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		if (value instanceof File) {
			File file = (File) value;
			String parent = file.getParent() != null ? file.getParent() : "";
			setText("<html><u>" + escape(file.getName()) + "</u>&nbsp;&nbsp;<font color=" + (isSelected ? "silver" : "gray")
					+ ">" + escape(parent) + "</font></html>");
			setToolTipText(file.getAbsolutePath());
		} else {
			setToolTipText(null);
		}
		return this;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
