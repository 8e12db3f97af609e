/*
 * Renders each server database as an HTML label in 10px Verdana. The label shows a color blob from
 * DatabaseUtils, the database name with the current filter text highlighted, and the db's label in
 * blue when one exists.
 */
package com.torvirix.filerunner.view.changedb;

import com.torvirix.filerunner.core.HighlightingFilter;
import com.torvirix.filerunner.sql.DatabaseFromConfig;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.core.DatabaseUtils;

import java.awt.Component;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class DatabaseListRenderer implements ListCellRenderer<ServerDatabase> {

	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
	private final Supplier<String> filterSupplier;

	public DatabaseListRenderer(Supplier<String> filterSupplier) {
		this.filterSupplier = filterSupplier;
	}

	@Override
	public Component getListCellRendererComponent(
			JList<? extends ServerDatabase> list, ServerDatabase value, int index,
			boolean isSelected, boolean cellHasFocus) {

		JLabel renderer = (JLabel) defaultRenderer
				.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
		// Uses the list's font, overriding the font the default renderer set.
		renderer.setFont(list.getFont());
		if (value != null) {
			StringBuilder sb = new StringBuilder("<html><body style='font-family: Verdana; font-size: 10px;'>&nbsp;");

			sb.append(DatabaseUtils.getColorBlob((DatabaseFromConfig) value.getDb()));

			String database = value.getDatabase();
			// The supplier is read for each cell, so highlighting tracks the live filter text, and
			// an empty filter leaves the name unchanged.
			if (filterSupplier.get().length() > 0) {
				database = new HighlightingFilter(filterSupplier.get()).highlight(database);
			}

			sb.append(database);
			// Entries without a db show only the blob and the name.
			if (value.getDb() != null) {
				sb.append(" <font color=blue>").append(value.getDb().getLabel()).append("</font>");
			}
			sb.append("</body></html>");
			renderer.setText(sb.toString());
		}

		return renderer;
	}

}
