/*
 * Cell renderer for the activity table. It first lets the base renderer style the cell, then
 * applies row and column changes: rows in quarantine get a fixed background and italics. The
 * counter chosen at construction selects special handling for the server, query text, duration and
 * open-transaction columns. Other values are flattened to one line, and doubles are formatted.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.view.core.DatabaseUtils;
import com.torvirix.filerunner.view.core.VTableCellRenderer;

import java.awt.Color;
import java.awt.Font;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JTable;

final class ActivityTableRenderer extends VTableCellRenderer {
	
	/**
	 * Column this renderer draws; the values 0, 3, 8 and 12 match ActivityTableModel's SERVER,
	 * TEXT, DURATION and OPEN_TRANSACTIONS.
	 */
	private final int counter;
	
	ActivityTableRenderer(int counter) {
		this.counter = counter;
		if (counter == 0) {
			// Allows Swing to render HTML in this label, so that the colour blob wrapped in html
			// tags below is drawn rather than shown as text.
			putClientProperty("html.disable", false);
		}
	}
	
	@Override
	public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		ActivityTableModel at = (ActivityTableModel) table.getModel();
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The view row is converted to the model row, so a sorted table still styles the matching
		// process.
		ActivityProcess ap = at.getValueAt(table.convertRowIndexToModel(row));
		
		if (ap != null) {
			if (ap.isQuarantine()) {
					if (!isSelected) {
						setBackground(new Color(250, 255, 214));
					}
					setFont(getFont().deriveFont(Font.ITALIC));
			}
			
			// Grey out the query text of idle processes
			if (!isSelected && ap.getActivity().getStatus() == ActivityStatus.IDLE && counter == 3) {
				setForeground(Color.GRAY);
			}
			
			switch(counter) {
				case 0:
					Database db = ap.getActivity().getServer();
					// Collapses runs of whitespace to single spaces, so the label stays on one
					// line; a null value gives an empty label.
					String server = value != null ? value.toString().replaceAll("\\s+", " ") : "";
					String blob = DatabaseUtils.getColorBlob(db);
					if (blob != null && !blob.isEmpty()) {
						server = "<html>" + blob + server + "</html>";
					}
					setText(server);
					return this;
				case 8:
					Number durationMs = (Number) value;
					if (durationMs != null) {
						setText(DateUtils.getDuration(durationMs.intValue()));
						return this;
					}
					break;
				case 12:
					Number count = (Number) value;
					if (count != null && count.intValue() > 0) {
							setForeground(Color.red);
					}
					return this;
			}
		}
		
		// Strings over 100000 characters are cut to their first 99997 characters before the
		// whitespace is collapsed.
		if (value instanceof String && ((String) value).length() > 100000) {
			setText(((String) value).substring(0,99997).replaceAll("\\s+", " "));
		} else if (value != null) {
			if (value instanceof Double) {
				// Whole doubles print without decimals, so 3.0 becomes "3". Others use
				// BigDecimal's plain string, so 1.0E-7 shows as 0.0000001.
				if (((Double)value) % 1 == 0) {
					setText(String.format("%.0f", value));
				} else {
					setText(BigDecimal.valueOf((double) value).toPlainString());
				}
			} else {
				setText(value.toString().replaceAll("\\s+", " "));
			}
		}
		
		
		return this;
	}

	@Override
	public String getToolTipText() {
		return null;
	}
}
