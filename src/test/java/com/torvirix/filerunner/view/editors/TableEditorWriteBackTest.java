package com.torvirix.filerunner.view.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.filerunner.view.results.EditableResultSetTableModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The table editor's grid on an updatable PostgreSQL result: a number typed into a cell is
 * written back to the table; text that isn't a number keeps the editor open.
 */
class TableEditorWriteBackTest {

	@Test
	void editedNumberCellIsWrittenToTheTable() throws Exception {
		Database db = LocalServers.postgres();
		String database = LocalServers.DATABASE;
		LocalServers.execute(db, database, "DROP TABLE IF EXISTS fr_table_edit; CREATE TABLE fr_table_edit (id int PRIMARY KEY, n int); "
				+ "INSERT INTO fr_table_edit VALUES (1, 10), (2, 20)");
		try {
			try (Connection c = db.createConnection(database, null);
					Statement st = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
				// As TableEditor runs its query.
				EditableResultSetTableModel model = new EditableResultSetTableModel(st.executeQuery("SELECT id, n FROM fr_table_edit ORDER BY id"),
						new SQLOptions());
				boolean[] stopped = new boolean[2];
				SwingUtilities.invokeAndWait(() -> {
					VTable table = new VTable(model, model.getTableColumnModel(), model.getTableRowSelectionModel());
					table.editCellAt(1, 1);
					((JTextField) table.getEditorComponent()).setText("4x");
					stopped[0] = table.getCellEditor().stopCellEditing();
					((JTextField) table.getEditorComponent()).setText("42");
					stopped[1] = table.getCellEditor().stopCellEditing();
				});
				assertFalse(stopped[0]);
				assertTrue(stopped[1]);
				assertEquals(42, model.getValueAt(1, 1));
			}
			try (Connection c = db.createConnection(database, null);
					ResultSet rs = c.createStatement().executeQuery("SELECT n FROM fr_table_edit ORDER BY id")) {
				rs.next();
				assertEquals(10, rs.getInt(1));
				rs.next();
				assertEquals(42, rs.getInt(1));
			}
		} finally {
			LocalServers.execute(db, database, "DROP TABLE fr_table_edit");
		}
	}
}
