package com.torvirix.filerunner.view.results.graph.geo;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a placeholder text for the null entry of a combo, e.g. "(Standard size)".
 */
public class NullComboRenderer extends DefaultListCellRenderer {

	private final String nullLabel;

	public NullComboRenderer(String nullLabel) {
		this.nullLabel = nullLabel;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		return super.getListCellRendererComponent(list, value == null ? nullLabel : value, index, isSelected, cellHasFocus);
	}
}
