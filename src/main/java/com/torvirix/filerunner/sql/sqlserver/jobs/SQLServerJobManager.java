/*
 * Keeps the SQL Server Agent job servers and persists them as JSON in FILENAME. loadSettings reads
 * the store once, until cleanup resets it. For each stored entry it builds a job server, linked to
 * the MSSQL database config whose id matches. Entries whose server fails to generate go to
 * unloadedJobs, so later saves still write them. addJobServer builds the Swing view and presenter
 * for a new server, save and delete rewrite the whole file from jobservers, and cleanup clears the
 * state and cleans up the old servers in the background.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.core.GsonFactory;
import com.torvirix.filerunner.core.IFeedback;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseFromConfig;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.view.RunnerModel;
import com.torvirix.filerunner.view.core.DatabaseCellRenderer;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.database.RunnerServerConfig;
import com.torvirix.filerunner.view.jobs.IJob;
import com.torvirix.filerunner.view.jobs.IJobServer;
import com.torvirix.filerunner.view.jobs.IJobServerManager;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.IProperty;
import com.siggemannen.view.UIBackgroundRunner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SQLServerJobManager implements IJobServerManager {

	private final RunnerModel model;
	private final DatabaseManager manager;
	/**
	 * Relative path, so FileInputStream resolves it against the process working directory.
	 */
	private final static String FILENAME = "db/sqljobs.json";
	/**
	 * Null until loadSettings runs, and set back to null by cleanup so the next load rereads the
	 * file; save writes through it.
	 */
	private JobStore jobStore;
	private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerJobManager.class);
	private final List<IJobServer> jobservers = new ArrayList<>();
	/**
	 * Stored entries whose database config was found but could not be generated; save appends them
	 * after the live servers.
	 */
	private final List<SQLJobServerStorage> unloadedJobs = new ArrayList<>();
	/**
	 * Highest numeric suffix handed out in "MSSQL_n" ids; save increments it first, so with maxId
	 * 3 a new server gets "MSSQL_4".
	 */
	private int maxId = 0;
	private final IFeedback feedback;

	@Inject
	public SQLServerJobManager(RunnerModel model, DatabaseManager manager, IFeedback feedback) {
		this.model = model;
		this.manager = manager;
		this.feedback = feedback;
	}

	@Override
	public IJobServer addJobServer(JPanel mainContainer) {
		// Loading first makes maxId reflect the stored servers before the new one can be saved.
		loadSettings();

		SQLServerAgentJobServerView view = new SQLServerAgentJobServerView();
		mainContainer.add(view, BorderLayout.CENTER);
		mainContainer.revalidate();
		// Only when the panel sits inside a Window is it packed, so the window resizes to fit the
		// added view.
		Component c = mainContainer.getTopLevelAncestor();
		if (c instanceof Window) {
			((Window) c).pack();
		}

		List<DatabaseFromConfig> configs = new ArrayList<>();
		// Only MSSQL configs are offered; configs whose generation throws or returns null are
		// skipped without a message.
		for (RunnerServerConfig db : (List<RunnerServerConfig>) (List) model.getServers().getValue()) {
			if (db.getDatabaseProvider().equals("MSSQL")) {
				try {
					DatabaseFromConfig dbx = manager.generateServer(db);
					if (dbx != null)
						configs.add(dbx);
				} catch (Exception e) {
				}
			}
		}

		SQLServerAgentJobModel model = new SQLServerAgentJobModel();
		APresenter<SQLServerAgentJobServer, SQLServerAgentJobModel, SQLServerAgentJobServerView> presenter = new APresenter<SQLServerAgentJobServer, SQLServerAgentJobModel, SQLServerAgentJobServerView>(
				model, view) {
			@Override
			protected void initBindings() {
				// The server list offers the generated configs and writes the choice to
				// serverDatabase; the text field edits name.
				bind(view.serverList).to(configs, model.serverDatabase);
				bind(view.jobNameTextField).to(model.name);
			}
		};

		SQLServerAgentJobServer server = new SQLServerAgentJobServer(this, feedback);
		// Attaches the new server to the presenter model, so edits in the view reach this server
		// object.
		presenter.setObject(server);

		view.serverList.setRenderer(new DatabaseCellRenderer());

		DefaultListModel<IJob> aModel = new DefaultListModel<>();
		view.jobListList.setModel(aModel);
		view.jobListList.setCellRenderer(new LabelledCellRenderer(true));
		// Does nothing until a database is chosen; the list is cleared on the event thread, jobs
		// are fetched in the background, and the results are added back on the event thread via
		// invokeLater.
		view.listJobsButton.addActionListener(al -> {
			if (server.getServerDatabase() != null) {
				aModel.removeAllElements();
				UIBackgroundRunner.execute(() -> {
					server.getJobs(l -> {
						SwingUtilities.invokeLater(() -> {
							l.forEach(aModel::addElement);
						});
					});
				});
			}
		});

		return server;
	}

	/**
	 * Returns the first MSSQL config with this id that generates a server. Returns null when there
	 * is no such config, and throws when generating its server fails.
	 */
	private DatabaseFromConfig fromId(int id) {
		for (RunnerServerConfig db : (List<RunnerServerConfig>) (List) model.getServers().getValue()) {
			if (db.getDatabaseProvider().equals("MSSQL") && db.getId() == id) {
				try {
					DatabaseFromConfig dbx = manager.generateServer(db);
					if (dbx != null)
						return dbx;
				} catch (Exception e) {
					throw new IllegalStateException("Couldn't generate database server", e);
				}
			}
		}
		return null;
	}

	/**
	 * Properties are looked up by name in AModel; only serverDatabase and name are bound in this
	 * view.
	 */
	private static class SQLServerAgentJobModel extends AModel<SQLServerAgentJobServer> {
		IProperty<Database> serverDatabase = getProperty("serverDatabase");
		IProperty<String> name = getProperty("name");
		IProperty<Boolean> enabled = getProperty("enabled");
		IProperty<String> id = getProperty("id");
	}

	@Override
	public boolean save(IJobServer save) {
		SQLServerAgentJobServer server = (SQLServerAgentJobServer) save;
		if (server.getServerDatabase() == null)
			return false;
		if (StringUtils.isEmpty(server.getName()))
			server.setName(server.getServerDatabase().getLabel());
		if (server.getId() != null) {
			// indexOf uses equals, so a matching server is replaced in place, otherwise appended.
			int indexOf = jobservers.indexOf(server);
			if (indexOf >= 0)
				jobservers.set(indexOf, server);
			else
				jobservers.add(server);
		} else {
			maxId++;
			server.setId("MSSQL_" + maxId);
			jobservers.add(server);
		}
		save();
		return true;
	}

	@Override
	public void edit(IJobServer server, JPanel mainContainer) {

	}

	/**
	 * synchronized keeps two first calls from both parsing the file and adding duplicate servers.
	 */
	@SneakyThrows
	private synchronized void loadSettings() {
		if (jobStore != null)
			return;
		// A missing file is ignored and parse errors are logged; either way, and when Gson returns
		// null, the method ends with an empty JobStore.
		try (Reader reader = new InputStreamReader(new FileInputStream(FILENAME), "UTF-8");) {
			jobStore = GsonFactory.forReading().fromJson(reader, JobStore.class);
			if (jobStore != null) {
				List<SQLJobServerStorage> jobs = jobStore.getJobs();
				for (int i = 0; i < jobs.size(); i++) {
					SQLJobServerStorage s = jobs.get(i);
					SQLServerAgentJobServer jobServer = new SQLServerAgentJobServer(this, feedback);
					jobServer.setEnabled(true);
					jobServer.setName(s.getName());
					// Ids follow file position, so the third entry is always "MSSQL_3" even if
					// earlier entries were skipped.
					jobServer.setId("MSSQL_" + (i + 1));
					DatabaseFromConfig db;
					try {
						// A null result means no MSSQL config has that id; such entries are
						// neither loaded nor kept in unloadedJobs.
						db = fromId(s.getDatabaseServerId());
					} catch (IllegalStateException e) {
						LOGGER.error("Couldn't load job server " + s.getName(), e);
						unloadedJobs.add(s);
						continue;
					}
					if (db != null) {
						jobServer.setServerDatabase(db);
						jobservers.add(jobServer);
						// Set to the position of the last loaded entry; if entries 1 and 3 load,
						// maxId ends at 3.
						maxId = i + 1;
					}
				}
				// Skips the fallback that would replace the freshly read store.
				return;
			}
		} catch (JsonSyntaxException jsonE) {
			LOGGER.error("Couldn't load config file", jsonE);
		} catch (FileNotFoundException fnf) {
			// Ignore
		} catch (Exception ex) {
			LOGGER.error("Couldn't load config file", ex);
		}
		jobStore = new JobStore();
	}

	@Override
	public List<IJobServer> load() {
		loadSettings();
		// The live list is returned, so callers see later saves and deletes.
		return jobservers;
	}

	/**
	 * Overwrites the stored list with the current servers, so entries dropped while loading for a
	 * missing config are not written back. Entries whose server failed to generate are kept.
	 */
	private void save() {
		List<SQLJobServerStorage> storage = new ArrayList<>();
		for (IJobServer server : jobservers) {
			storage.add(SQLJobServerStorage.fromJobServer((SQLServerAgentJobServer) server));
		}
		storage.addAll(unloadedJobs);
		jobStore.setJobs(storage);
		GsonFactory.write(FILENAME, jobStore);
	}

	@Override
	public String getIcon() {
		return "MSSQL_16.png";
	}

	@Override
	public String getLabel() {
		return "SQL Server Agent";
	}

	@Override
	public void delete(IJobServer server) {
		// remove uses equals, and the file is rewritten only when something was actually removed.
		if (jobservers.remove(server))
			save();
	}

	@Override
	public void cleanup() {
		// A copy is cleaned in the background after the fields are reset; exceptions from that run
		// are dropped by the empty handler.
		ArrayList<IJobServer> copy = new ArrayList<>(jobservers);
		jobservers.clear();
		unloadedJobs.clear();
		jobStore = null;
		new BackgroundRunner(() -> {
			for (int i = 0; i < copy.size(); i++) {
				IJobServer j = copy.get(i);
				j.cleanup();
			}
		}, (ex) -> {
		}).execute();
	}
}
