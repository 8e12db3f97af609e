/*
 * Tests table editing against a local PostgreSQL table that each test creates and drops. The first
 * test builds the grid model itself from an updatable result set, edits a cell through VTable's
 * editor, and reads the row back over a second connection. The second test opens two TableEditor
 * windows on the same query and closes one. It then writes from the other window through
 * invokeLater and polls the table until the value shows up.
 */
package com.torvirix.filerunner.view.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.imports.core.RecordingStatus;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.filerunner.view.results.EditableResultSetTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The table editor's grid on an updatable PostgreSQL result: a number typed into a cell is
 * written back to the table; text that isn't a number keeps the editor open. Each editor window
 * keeps its own connection.
 */
class TableEditorWriteBackTest {

	@Test
	void editedNumberCellIsWrittenToTheTable() throws Exception {
		Database db = LocalServers.postgres();
		String database = LocalServers.DATABASE;
		// Rows (1, 10) and (2, 20) give one row that is edited and one that must stay as it was.
		LocalServers.execute(db, database, "DROP TABLE IF EXISTS fr_table_edit; CREATE TABLE fr_table_edit (id int PRIMARY KEY, n int); "
				+ "INSERT INTO fr_table_edit VALUES (1, 10), (2, 20)");
		try {
			// A scroll-sensitive, updatable statement gives a result set whose rows can be updated
			// in place.
			try (Connection c = db.createConnection(database, null);
					Statement st = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
				// As TableEditor runs its query.
				EditableResultSetTableModel model = new EditableResultSetTableModel(st.executeQuery("SELECT id, n FROM fr_table_edit ORDER BY id"),
						new SQLOptions());
				// Holds the two stopCellEditing results outside the event-thread lambda.
				boolean[] stopped = new boolean[2];
				SwingUtilities.invokeAndWait(() -> {
					VTable table = new VTable(model, model.getTableColumnModel(), model.getTableRowSelectionModel());
					// Row 1, column 1 is the n value of id 2, which holds 20.
					table.editCellAt(1, 1);
					((JTextField) table.getEditorComponent()).setText("4x");
					// "4x" is not a number, so stopCellEditing returns false and the editor stays
					// open for the next text.
					stopped[0] = table.getCellEditor().stopCellEditing();
					((JTextField) table.getEditorComponent()).setText("42");
					stopped[1] = table.getCellEditor().stopCellEditing();
				});
				assertFalse(stopped[0]);
				assertTrue(stopped[1]);
				// The model now holds an Integer 42, matching the type of the int column.
				assertEquals(42, model.getValueAt(1, 1));
			}
			// A new connection shows what the table really holds: id 1 keeps 10 and id 2 has 42.
			try (Connection c = db.createConnection(database, null);
					ResultSet rs = c.createStatement().executeQuery("SELECT n FROM fr_table_edit ORDER BY id")) {
				rs.next();
				assertEquals(10, rs.getInt(1));
				rs.next();
				assertEquals(42, rs.getInt(1));
			}
		} finally {
			// The table is dropped even when an assertion fails.
			LocalServers.execute(db, database, "DROP TABLE fr_table_edit");
		}
	}

	@Test
	void closingOneEditorWindowLeavesTheOtherEditable() throws Exception {
		Database db = LocalServers.postgres();
		String database = LocalServers.DATABASE;
		LocalServers.execute(db, database, "DROP TABLE IF EXISTS fr_table_two; CREATE TABLE fr_table_two (id int PRIMARY KEY, n int); "
				+ "INSERT INTO fr_table_two VALUES (1, 10)");
		// A fresh global Config; TableEditor is built on this one.
		ConfigHandler.setConfig(new Config());
		SQLManager manager = new SQLManager(Map.of());
		// The current database is the one editTable runs its query on.
		manager.setCurrent(new ServerDatabase(db, database));
		TableEditor editor = new TableEditor(manager, new JFrame());
		try {
			List<VTable> tables = new ArrayList<>();
			// Each pass opens one more window, then polls up to 100 times at 100 ms for it to
			// show.
			for (int windows = 1; windows <= 2; windows++) {
				SwingUtilities.invokeAndWait(() -> editor.editTable("SELECT id, n FROM fr_table_two", Optional.empty()));
				for (int i = 0; i < 100 && tables.size() < windows; i++) {
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(() -> {
						// The list is rebuilt from scratch on each poll, so windows already found
						// are not counted twice.
						tables.clear();
						for (Window w : Window.getWindows()) {
							if (w instanceof JMemoryFrame && w.isShowing())
								findTables(w, tables);
						}
					});
				}
			}
			assertEquals(2, tables.size());
			// Closing the second window must not affect the first window's connection.
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(tables.get(1)).dispose());
			// Later, as a failed write shows a modal message
			SwingUtilities.invokeLater(() -> {
				VTable first = tables.get(0);
				first.editCellAt(0, 1);
				((JTextField) first.getEditorComponent()).setText("42");
				first.getCellEditor().stopCellEditing();
				SwingUtilities.getWindowAncestor(first).dispose();
			});
			// Polls for up to 50 × 100 ms, about 5 s, reading through a separate connection each
			// time.
			List<String> n = List.of();
			for (int i = 0; i < 50 && !n.equals(List.of("42")); i++) {
				Thread.sleep(100);
				n = RecordingStatus.rows(db, database, "SELECT n FROM fr_table_two");
			}
			assertEquals(List.of("42"), n);
		} finally {
			LocalServers.execute(db, database, "DROP TABLE fr_table_two");
		}
	}

	/**
	 * Walks the component tree depth first and keeps every VTable, nested ones included.
	 */
	private static void findTables(Component c, List<VTable> tables) {
		if (c instanceof VTable)
			tables.add((VTable) c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents())
				findTables(child, tables);
		}
	}
}
