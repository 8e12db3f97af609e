/*
 * Drives the server dialog's presenter against the shared ConfigHandler config and a local
 * PostgreSQL server. The first test starts from one saved MySQL entry, adds a PostgreSQL entry
 * through the form model, and saves it. It then asks the view to refresh so the server's databases
 * are listed. Only after the event-thread block returns does it check the config and the collected
 * names. The second test edits the label field of a saved entry and reverts it, checking both the
 * field and the combo's chosen entry.
 */
package com.torvirix.filerunner.view.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.IDatabaseContextOperator;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.mysql.MysqlDatabaseCreator;
import com.torvirix.filerunner.sql.postgres.PostgresDatabaseCreator;
import com.torvirix.filerunner.view.IStatusUpdater;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The add/edit servers dialog as the side toolbar's "Servers..." opens it: a PostgreSQL server
 * added beside a saved MariaDB one is saved in the config, and testing it lists its databases;
 * Revert brings back an edited server.
 */
class AddDatabasePresenterTest {

	@Test
	void addedServerIsSavedAndItsDatabasesAreListed() throws Exception {
		// This Config becomes the global one, so the presenter's save writes into the same list
		// the test reads back.
		Config config = new Config();
		RunnerServerConfig saved = new RunnerServerConfig();
		saved.setDatabaseProvider("MYSQL");
		saved.setServer("127.0.0.1:3306");
		saved.setUser("filerunner");
		saved.setPassword("filerunner");
		config.setDatabases(new ArrayList<>(List.of(saved)));
		ConfigHandler.setConfig(config);
		Map<String, IDatabaseContextOperator> providers = Map.of("MYSQL", new MysqlDatabaseCreator(), "POSTGRES", new PostgresDatabaseCreator());
		// The proxy returns null for every call, so status messages go nowhere.
		IStatusUpdater status = (IStatusUpdater) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IStatusUpdater.class },
				(p, m, a) -> null);
		DatabaseManager dbManager = new DatabaseManager(providers, status);
		// The server's URL, user and password are copied into the form below, and the saved entry
		// must carry the same URL.
		Database pg = LocalServers.postgres();

		AddDatabaseModel model = new AddDatabaseModel();
		List<String> listed = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			AddDatabaseView view = new AddDatabaseView(null);
			AddDatabasePresenter presenter = new AddDatabasePresenter(model, view, dbManager, new SQLManager(providers));
			presenter.setObject(new AddDatabase(config.getDatabases()));

			// New comes first, so the values set next fill a fresh entry instead of editing the
			// saved MySQL one.
			view.newButton.doClick();
			model.databaseProvider.setValue("POSTGRES");
			model.urlSelected.setValue(true);
			model.url.setValue(pg.getConnectionUrl());
			model.user.setValue(pg.getUser());
			model.password.setValue(pg.getPassword());
			model.serverLabel.setValue("test postgres");
			// Save appends the entry to the config's list; the assertions below expect it after
			// the saved one, at index 1.
			view.saveButton.doClick();

			// "Test connection" loads the databases of the server shown.
			view.refreshButton.doClick();
			// The list model is read inside the event-thread block, before the view is disposed.
			ListModel<String> databases = view.dbList.getModel();
			for (int i = 0; i < databases.getSize(); i++) {
				listed.add(databases.getElementAt(i));
			}
			view.dispose();
		});

		// invokeAndWait has returned, so every save and refresh above has finished before the
		// config is read.
		List<RunnerServerConfig> servers = ConfigHandler.getConfig().getDatabases();
		assertEquals(2, servers.size());
		assertEquals("127.0.0.1:3306", servers.get(0).getServer());
		RunnerServerConfig added = servers.get(1);
		assertEquals("POSTGRES", added.getDatabaseProvider());
		assertEquals(pg.getConnectionUrl(), added.getUrl());
		assertEquals("test postgres", added.getServerLabel());
		// The new entry must get its own positive id, different from the saved entry's.
		assertTrue(added.getId() > 0 && added.getId() != servers.get(0).getId());
		// The supplier shows the listed names only when the assertion fails.
		assertTrue(listed.contains(LocalServers.DATABASE), listed::toString);
	}

	@Test
	void revertBringsBackTheEditedLabelWithTheServerStillChosen() throws Exception {
		// This entry is handed straight to AddDatabase and is never put into ConfigHandler.
		RunnerServerConfig saved = new RunnerServerConfig();
		saved.setDatabaseProvider("MYSQL");
		saved.setServer("127.0.0.1:3306");
		saved.setServerLabel("maria");
		Map<String, IDatabaseContextOperator> providers = Map.of("MYSQL", new MysqlDatabaseCreator());
		SwingUtilities.invokeAndWait(() -> {
			AddDatabaseView view = new AddDatabaseView(null);
			new AddDatabasePresenter(new AddDatabaseModel(), view, new DatabaseManager(providers, null), new SQLManager(providers))
					.setObject(new AddDatabase(List.of(saved)));
			// Setting the field's text directly stands for the user typing a new label.
			view.serverDisplayNameText.setText("renamed");
			view.revertChangesButton.doClick();
			assertEquals("maria", view.serverDisplayNameText.getText());
			// After Revert, the combo must still hold the same entry, with its label unchanged.
			assertEquals("maria", ((RunnerServerConfig) view.savedConfigCombo.getSelectedItem()).getServerLabel());
			view.dispose();
		});
	}
}
