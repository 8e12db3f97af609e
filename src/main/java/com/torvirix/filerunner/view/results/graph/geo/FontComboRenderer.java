package com.torvirix.filerunner.view.results.graph.geo;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows each font family name in its own font; the null entry shows the placeholder text, e.g.
 * "(Standard font)", in the list's font.
 */
public class FontComboRenderer extends DefaultListCellRenderer {

	private final String nullLabel;

	public FontComboRenderer(String nullLabel) {
		this.nullLabel = nullLabel;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component c = super.getListCellRendererComponent(list, value == null ? nullLabel : value, index, isSelected, cellHasFocus);
		Font base = list.getFont();
		if (value != null && base != null) {
			c.setFont(new Font(value.toString(), Font.PLAIN, base.getSize()));
		} else {
			c.setFont(base);
		}
		return c;
	}
}
