package com.torvirix.filerunner.view.database;

import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.view.RunnerModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JFrame;

/**
 * Opens the add/edit servers dialog on copies of the saved servers. When the dialog saved
 * something, the runner's server list is replaced with the saved one and onChange runs (the
 * servers are reloaded).
 */
public class AddDatabaseAction implements ActionListener {

	private final JFrame mainFrame;
	private final RunnerModel model;
	private final DatabaseManager dbManager;
	private final Runnable onChange;
	private final SQLManager manager;

	public AddDatabaseAction(JFrame mainFrame, RunnerModel model, DatabaseManager dbManager, Runnable onChange, SQLManager manager) {
		this.mainFrame = mainFrame;
		this.model = model;
		this.dbManager = dbManager;
		this.onChange = onChange;
		this.manager = manager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		List<RunnerServerConfig> saved = ConfigHandler.getConfig().getDatabases();
		AddDatabase servers = new AddDatabase(saved != null ? saved : List.of());
		// The dialog always shows an entry; without saved servers it is an empty one.
		if (servers.getObjects().isEmpty()) {
			RunnerServerConfig empty = new RunnerServerConfig();
			servers.getObjects().add(empty);
			servers.setCurrent(empty);
		}
		AddDatabaseView view = new AddDatabaseView(mainFrame);
		AddDatabasePresenter presenter = new AddDatabasePresenter(new AddDatabaseModel(), view, dbManager, manager);
		presenter.setObject(servers);
		// Modal: returns once the dialog is closed.
		view.chooseDatabases();
		if (presenter.hasSomeChanges()) {
			model.getServers().setValue(ConfigHandler.getConfig().getDatabases());
			onChange.run();
		}
	}
}
