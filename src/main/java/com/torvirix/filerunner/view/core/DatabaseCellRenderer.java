/*
 * Renders list entries for database servers, showing a colour marker, an optional server label and
 * the server text, with disabled servers greyed out.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseFromConfig;
import com.torvirix.filerunner.view.database.RunnerServerConfig;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

public class DatabaseCellRenderer extends DefaultListCellRenderer {
	@Override
	public Component getListCellRendererComponent(final JList<?> list, Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		// The superclass sets the text, colours and selection look from value; this method then
		// changes only what server entries need.
		JComponent jl = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value != null) {
			// A DatabaseFromConfig is shown through its RunnerServerConfig, so both kinds render
			// the same way, while any other value keeps the default rendering.
			if (value instanceof DatabaseFromConfig) {
				value = ((DatabaseFromConfig) value).getConfig();
			}
			// The text is HTML so the colour marker from DatabaseUtils can sit inline; with a
			// label "Prod" it reads as the marker, then "Prod: ", then the config's toString.
			if (value instanceof RunnerServerConfig) {
				RunnerServerConfig sr = (RunnerServerConfig) value;
				// The superclass resets the foreground on each call, so this grey only affects the
				// disabled row being drawn.
				if (!sr.isEnabled()) {
					jl.setForeground(new Color(153, 153, 153));
				}
				((JLabel) jl).setText("<html>&nbsp;" + DatabaseUtils.getColorBlob(sr) + (StringUtils.isNotEmpty(sr.getServerLabel()) ? sr.getServerLabel() + ": " : "") + sr.toString() + "</html>");
			}
		}
		return jl;
	}
}
