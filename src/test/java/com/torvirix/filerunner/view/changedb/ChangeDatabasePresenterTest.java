/*
 * Tests for the change-database dialog, run on the event thread. Each test builds a model, a view
 * and a presenter, hands the presenter a holder of server databases, and then works the view's
 * filter field, list and OK button directly. The first test checks that a pick in the filtered
 * list becomes the model's selected item, and that selections made later on the model move the
 * list's selection. The second checks that two same-named databases with no connection both
 * survive the list's sorter.
 */
package com.torvirix.filerunner.view.changedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.postgres.PostgresDatabaseCreator;
import com.torvirix.filerunner.view.database.RunnerServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Alt+G "Change database" dialog: a database picked in the filtered list, then the current
 * database changed elsewhere, as RunnerPresenter.newDatabase does.
 */
class ChangeDatabasePresenterTest {

	@Test
	void filteredPickThenLaterDatabaseChangesSelectTheirRow() throws Exception {
		RunnerServerConfig config = new RunnerServerConfig();
		config.setDatabaseProvider("POSTGRES");
		config.setServer("127.0.0.1");
		// The generated Database is only shared by the five entries below; the test itself never
		// runs anything on it.
		Database db = new DatabaseManager(Map.of("POSTGRES", new PostgresDatabaseCreator()), null).generateServer(config);
		List<ServerDatabase> dbs = new ArrayList<>();
		// The filter "test" leaves test1 and test2, which are elements 2 and 3 of this list.
		for (String name : List.of("alpha", "beta", "test1", "test2", "zeta")) {
			dbs.add(new ServerDatabase(db, name));
		}
		ChangeDatabaseModel model = new ChangeDatabaseModel();
		ChangeDatabaseView view = new ChangeDatabaseView();
		// Presenter setup, clicks and assertions all run inside invokeAndWait, so listeners fire
		// on the event thread and a failed assertion fails the test through the wrapped exception.
		SwingUtilities.invokeAndWait(() -> {
			// The lambda d -> true returns true for every argument it gets, and the last
			// constructor argument is null.
			new ChangeDatabasePresenter(model, view, new SQLManager(Map.of()), d -> true, null).setObject(new DbHolder(dbs));
			view.filterText.setText("test");
			// test2: row 1 of the two shown, element 3 of the list
			view.filterList.setSelectedIndex(1);
			view.okButton.doClick();
			assertSame(dbs.get(3), model.objectsModel.getSelectedItem());

			// zeta is filtered out
			model.objectsModel.setSelectedItem(dbs.get(4));
			// Selecting zeta first, which has no row in the filtered list, then test1 checks that
			// the list still follows the model after a selection it could not show.
			model.objectsModel.setSelectedItem(dbs.get(2));
			assertSame(dbs.get(2), view.filterList.getSelectedValue());
		});
	}

	@Test
	void sameNamedDatabasesWithoutConnectionSort() throws Exception {
		// Both entries have a null Database and the same name, so nothing in them tells them
		// apart.
		List<ServerDatabase> dbs = List.of(new ServerDatabase(null, "sales"), new ServerDatabase(null, "sales"));
		ChangeDatabaseModel model = new ChangeDatabaseModel();
		ChangeDatabaseView view = new ChangeDatabaseView();
		SwingUtilities.invokeAndWait(() -> {
			new ChangeDatabasePresenter(model, view, new SQLManager(Map.of()), d -> true, null).setObject(new DbHolder(new ArrayList<>(dbs)));
			// A view row count of two means the sorter kept both equal entries.
			assertEquals(2, view.filterList.getRowSorter().getViewRowCount());
		});
	}
}
