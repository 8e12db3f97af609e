/*
 * Sets up a JComboBox of server databases with an etched border, autocompletion keyed on the
 * database name, and an HTML renderer that adds a color blob and the db label. onSelection runs
 * when a combo action carries the mouse bit and when the cell editor stops editing. Combo actions
 * without that bit are ignored.
 */
package com.torvirix.filerunner.view.changedb;

import com.torvirix.filerunner.sql.DatabaseFromConfig;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.core.DatabaseUtils;
import com.torvirix.filerunner.view.core.WideDropDownComboBox;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.autocomplete.ComboBoxCellEditor;
import org.jdesktop.swingx.autocomplete.ObjectToStringConverter;

public class DatabaseComboboxConfigurer {

	public static void configureDatabaseCombo(JComboBox dbCombo, Runnable onSelection) {
		Border line = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		// The empty border adds 2 pixels of left padding inside the etched line.
		Border empty = new EmptyBorder(0, 2, 0, 0);
		CompoundBorder border = new CompoundBorder(line, empty);
		dbCombo.setBorder(border);
		AutoCompleteDecorator.decorate(dbCombo, new DbComboConverter(dbCombo));
		dbCombo.setRenderer(new DatabaseCheckBoxRenderer(dbCombo));
		// When the editor fires an action, it is reset to the selected item, and with no selection
		// the typed text stays.
		dbCombo.getEditor().addActionListener(l -> {
			Object item = dbCombo.getSelectedItem();
			if (item != null) {
				dbCombo.getEditor().setItem(item);
			}
		});
		dbCombo.addActionListener(l -> {
			// Only actions whose modifiers carry the MOUSE_EVENT_MASK bit reach onSelection, and
			// all others return early.
			if ((l.getModifiers() & ActionEvent.MOUSE_EVENT_MASK) == 0)
				return;
			onSelection.run();
		});
		// Stopping an edit runs onSelection, while cancelling an edit does nothing.
		ComboBoxCellEditor editor = new ComboBoxCellEditor(dbCombo);
		editor.addCellEditorListener(new CellEditorListener() {
			@Override
			public void editingStopped(ChangeEvent e) {
				onSelection.run();
			}

			@Override
			public void editingCanceled(ChangeEvent e) {
			}
		});

	}

	public static final class DbComboConverter extends ObjectToStringConverter {

		private final JComboBox combo;

		DbComboConverter(JComboBox combo) {
			this.combo = combo;
		}

		/**
		 * Autocompletion matches against the database name, and null maps to the empty string.
		 */
		@Override
		public String getPreferredStringForItem(Object item) {
			if (item == null) {
				return "";
			}
			return ((ServerDatabase) item).getDatabase();
		}

		public JComboBox getCombo() {
			return combo;
		}

	}

	private static class DatabaseCheckBoxRenderer implements ListCellRenderer<ServerDatabase> {

		protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
		private JComboBox combo;

		public DatabaseCheckBoxRenderer(JComboBox combo) {
			this.combo = combo;
		}

		@Override
		public Component getListCellRendererComponent(
				JList<? extends ServerDatabase> list, ServerDatabase value, int index,
				boolean isSelected, boolean cellHasFocus) {

			if (combo instanceof WideDropDownComboBox) {
				WideDropDownComboBox wd = (WideDropDownComboBox) combo;
				// While a WideDropDownComboBox is suspended, the shared default renderer is
				// returned without being configured for this cell.
				if (wd.isSuspended())
					return defaultRenderer;
			}

			JLabel renderer = (JLabel) defaultRenderer
					.getListCellRendererComponent(list, value, index, isSelected,
							cellHasFocus);

			if (value != null) {
				// The label is appended in blue only when the entry has a db, and a null value
				// keeps the default rendering.
				String server = value.getDb() == null ? ""
						: (new StringBuilder(" <font color=blue>").append(value.getDb().getLabel())
								.append("</font>")).toString();
				renderer.setText("<html>&nbsp;" + DatabaseUtils.getColorBlob((DatabaseFromConfig) value.getDb())
						+ value.getDatabase() + server + "</html>");
			}

			return renderer;
		}
	}
}
