/*
 * Backs a dialog for editing the list of saved database server configurations. initBindings ties
 * view fields to model properties and wires the buttons; afterObjectSet picks the starting entry
 * and registers change listeners that rerun changeValue to keep field enablement consistent.
 * Connection tests build a throwaway Database from the current fields and load its database names
 * in the background. Saving writes the valid entries into the shared Config. The potentialChanges
 * flag decides whether closing asks about unsaved edits, and hasSomeChanges reports whether a save
 * happened.
 */
package com.torvirix.filerunner.view.database;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.ButtonUtils;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseFromConfig;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.DatabaseCellRenderer;
import com.siggemannen.binding.APresenter;
import com.siggemannen.core.ListUtils;
import com.siggemannen.view.UIBackgroundRunner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

public class AddDatabasePresenter extends APresenter<AddDatabase, AddDatabaseModel, AddDatabaseView> {
	/**
	 * Set only by saveChanges and never reset, so callers can ask whether anything was saved while
	 * the dialog was open.
	 */
	private boolean hasSomeChanges;
	/**
	 * Set by the remove button and by the model change listener registered in afterObjectSet.
	 * checkDisposing prompts only when this flag and model.isDirty() are both true.
	 */
	private boolean potentialChanges;
	private final DatabaseManager dbManager;
	private final SQLManager       manager;

	public AddDatabasePresenter(AddDatabaseModel model, AddDatabaseView view, DatabaseManager dbManager, SQLManager manager) {
		super(model, view);
		this.dbManager = dbManager;
		this.manager = manager;
	}

	@Override
	protected void initBindings() {
		//@formatter:off
		this.bind(view.serverText).to(model.server);
		this.bind(view.loginText).to(model.user);
		this.bind(view.passText).to(model.password);
		this.bind(view.adLoginCheckbox).to(model.useAD);
		this.bind(view.urlTextField).to(model.url);
		this.bind(view.serverDisplayNameText).to(model.serverLabel);
		this.bind(view.serverTypeCombobox).to(dbManager.getSupportedProviders() , model.databaseProvider);
		this.bind(view.chkBoxURL).to(model.urlSelected);
		this.bind(view.serverEnabled).to(model.enabled);
		//@formatter:on

		view.savedConfigCombo.setModel(model.serverModel);

		// Built once, keyed by provider name. A provider whose "<name>.png" fails to load gets no
		// entry, so the renderer below leaves its label without an icon.
		Map<String, ImageIcon> icons = new HashMap<>();
		dbManager.getSupportedProviders().forEach(provider -> {
			try {
				icons.put(provider, IconUtils.getSmallIcon(provider + ".png"));
			} catch (Exception e) {
				//Missing icon, the provider is shown without one
			}
		});

		view.serverTypeCombobox.setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel j = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				ImageIcon ico = icons.get(value);
				if (ico != null)
					j.setIcon(ico);
				return j;
			}
		});

		view.savedConfigCombo.setRenderer(new DatabaseCellRenderer());

		view.changeColor.addActionListener(event -> this.chooseColor());

		view.colorLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (!ButtonUtils.isRightClick(e))
					chooseColor();
			}
		});

		view.newButton.addActionListener(event -> this.createNewDatabase(new RunnerServerConfig()));

		view.duplicateButton.addActionListener(event -> {
			// The copy gets id 0 rather than the source's id. Ids are reassigned for the whole
			// list by assignDatabaseIds in saveChanges.
			RunnerServerConfig copy = new RunnerServerConfig((RunnerServerConfig) model.serverModel.getSelectedItem());
			copy.setId(0);
			this.createNewDatabase(copy);
		});

		view.removeButton.addActionListener(event -> {
			// A removal changes only the list model, so the flag is set here directly rather than
			// through the model change listener.
			model.serverModel.removeElement((RunnerServerConfig) model.serverModel.getSelectedItem());
			potentialChanges = true;
		});

		view.saveButton.addActionListener(event -> this.saveChanges());

		// Closing the window must not dispose it directly, so windowClosing routes through
		// checkDisposing, which may keep the dialog open.
		view.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		view.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				checkDisposing();
			}
		});

		// Checking AD login clears the stored user and password and disables both fields, since
		// those credentials are not used then.
		view.adLoginCheckbox.addActionListener(event -> {
			if (view.adLoginCheckbox.isSelected()) {
				model.user.setValue("");
				model.password.setValue("");
			}
			view.loginText.setEnabled(!view.adLoginCheckbox.isSelected());
			view.passText.setEnabled(!view.adLoginCheckbox.isSelected());
		});

		view.refreshButton.addActionListener(event -> {
			testLoadServer();
		});

		view.goButton.addActionListener(event -> {
			checkDisposing();
		});

		view.revertChangesButton.addActionListener(event -> {
			model.revert();
			// Selecting null and then the same item again makes the selection actually change, so
			// anything bound to the selection reloads the reverted values.
			RunnerServerConfig selectedItem = (RunnerServerConfig) model.serverModel.getSelectedItem();
			model.serverModel.setSelectedItem(null);
			model.serverModel.setSelectedItem(selectedItem);
		});
	}

	private void chooseColor() {
		Color newColor = JColorChooser.showDialog((Component) view, "Choose Background Color", model.serverColor.getValue());
		if (newColor != null)
			model.serverColor.setValue(newColor);
	}

	/**
	 * showOptionDialog returns the index of the chosen option. Index 0 ("Save changes") equals
	 * YES_OPTION and index 1 ("Discard changes") equals NO_OPTION. "Don't exit" (2) or closing the
	 * prompt (-1) matches neither branch, so the dialog stays open.
	 */
	private void checkDisposing() {
		if (potentialChanges && model.isDirty()) {
			int opt = JOptionPane.showOptionDialog((Component) view, "You have some unchanged edits, do you want to SAVE before exiting dialog?", "Confirm exit", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] { "Save changes", "Discard changes", "Don't exit" }, "Save changes");
			if (opt == JOptionPane.YES_OPTION) {
				saveChanges();
				view.dispose();
			} else if (opt == JOptionPane.NO_OPTION) {
				model.revertWithoutNotify();
				view.dispose();
			}
		} else {
			view.dispose();
		}
	}

	private void saveChanges() {

		// Entries rejected by dbManager.isValid are left out of the saved list, though they remain
		// in serverModel.
		List<RunnerServerConfig> dbs = model.serverModel.getObject().stream().filter(dbManager::isValid).collect(Collectors.toList());
		Config c = ConfigHandler.getConfig();
		c.setDatabases(dbs);
		// Ids are assigned after the list is replaced, so new entries and copies created with id 0
		// get ids before the background save.
		c.assignDatabaseIds();

		//Persist asynchronously
		ConfigHandler.saveInBackground();
		hasSomeChanges = true;
		model.apply();
	}

	@Override
	protected void afterObjectSet() {

		// The default selection is the first row. If the current connection's database was built
		// from a config, the row equal to that config replaces it.
		RunnerServerConfig rowAt = model.servers.getRowAt(0);
		ServerDatabase sd = manager.getCurrent();

		if (sd != null && sd.getDb() instanceof DatabaseFromConfig) {
			DatabaseFromConfig db = (DatabaseFromConfig) sd.getDb();
			RunnerServerConfig config = db.getConfig();
			for (int i = 0; i < model.servers.size(); i++) {
				RunnerServerConfig conf = model.servers.getRowAt(i);
				if (Objects.equals(conf, config)) {
					rowAt = conf;
					break;
				}
			}
		}
		model.serverModel.setSelectedItem(rowAt);
		// Each listed property reruns changeValue when it changes. The URL checkbox is covered by
		// its own action listener. The direct call sets the initial enablement.
		addListenersToProperties(this::changeValue, model.server, model.user, model.password, model.useAD, model.databaseProvider, model.url, model.serverColor);
		view.chkBoxURL.addActionListener(event -> changeValue());
		changeValue();
		model.addModelChangeListener(() -> potentialChanges = true);
		// Database names in dbList come from an earlier connection test, so any change to the
		// server list clears them.
		model.servers.addListener(() -> view.dbList.setListData(new String[0]));

	}

	private void changeValue() {
		// Refresh (test connection) is enabled only when isValid accepts the current fields.
		view.refreshButton.setEnabled(this.isValid(model.server.getValue(), model.user.getValue(), model.password.getValue(), model.useAD.getValue(), model.url.getValue()));

		// The provider is upper-cased before comparing, so "oracle" counts as well. A null
		// provider compares as "" and gives false.
		boolean jdbcUrlMode = ListUtils.in((model.databaseProvider.getValue() != null ? model.databaseProvider.getValue().toUpperCase() : ""), "JDBC", "ORACLE");

		//If we're running in JDBC mode, let's enforce that 
		view.chkBoxURL.setEnabled(!jdbcUrlMode);

		// JDBC and Oracle providers are always configured by URL, so the URL checkbox is forced on
		// and disabled above.
		if (jdbcUrlMode && !Boolean.TRUE.equals(model.urlSelected.getValue()))
			model.urlSelected.setValue(true);

		view.colorLabel.setBackground(model.serverColor.getValue());
		// From here the flag means URL mode as selected by the checkbox, whatever the provider.
		jdbcUrlMode = model.urlSelected.getValue();
		view.duplicateButton.setEnabled(StringUtils.isNotEmpty(model.server.getValue()) || StringUtils.isNotEmpty(model.url.getValue()));
		view.urlTextField.setEditable(jdbcUrlMode);
		// Credentials are editable only outside URL mode and without AD login.
		view.loginText.setEditable(!jdbcUrlMode && !model.useAD.getValue());
		view.passText.setEditable(!jdbcUrlMode && !model.useAD.getValue());
		view.adLoginCheckbox.setEnabled(!jdbcUrlMode);
		view.serverText.setEditable(!jdbcUrlMode);
		view.adLoginCheckbox.setEnabled(!jdbcUrlMode);
		view.savedConfigCombo.repaint();
		view.serverTypeCombobox.repaint();

	}

	private void testLoadServer() {
		Database db = null;
		try {
			db = generateServer(model);
			if (db != null) {
				// The caret is reset to 0 so the start of a long URL is visible. The tooltip shows
				// it in full.
				view.urlPreview.setText(db.getConnectionUrl());
				view.urlPreview.setCaretPosition(0);
				view.urlPreview.setToolTipText(db.getConnectionUrl());

				// Database names are loaded off the UI thread. On success setDatabaseOnList fills
				// the list. On failure an error pane shows the exception.
				UIBackgroundRunner.execute((RootPaneContainer) view, db::getDatabases, databases -> setDatabaseOnList(databases), error -> {
					JXErrorPane.showDialog((Component) view, new ErrorInfo("Error while testing database", error.getMessage(), null, null, error, Level.WARNING, null));
				}, () -> {
				}, "Loading databases", "Trying to load databases", "Cancel loading");

			}
		} finally {
			if (db != null)
				db.closeAllSessions();
		}
	}

	/**
	 * Hides the glass pane and restores the default cursor. setDatabaseOnList calls it with null,
	 * so no message appears on success.
	 */
	void unwind(Exception e) {
		view.getGlassPane().setVisible(false);
		view.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if (e != null) {
			JOptionPane.showMessageDialog((Component) view, "Exception occured:" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * A non-empty URL is enough. Without one, the server must be set and either AD is used or a
	 * user is given. For example, url "", server "db1", useAD false and user "" gives false. The
	 * password is never checked.
	 */
	private boolean isValid(String server, String user, String password, Boolean useAD, String url) {
		if (!StringUtils.isNotEmpty(url) && (!StringUtils.isNotEmpty(server) || (!Boolean.TRUE.equals(useAD) && !StringUtils.isNoneEmpty(user)))) {
			return false;
		}
		return true;
	}

	private void setDatabaseOnList(List<String> l) {
		view.dbList.setListData(l.toArray(new String[0]));
		unwind(null);
	}

	private Database generateServer(AddDatabaseModel model) {
		String server = model.server.getValue();
		String password = model.password.getValue();
		String user = model.user.getValue();
		boolean useAD = model.useAD.getValue();
		String url = model.url.getValue();
		String serverLabel = model.serverLabel.getValue();

		// A fresh config is filled from the form, so a test never alters the entry selected in the
		// list.
		RunnerServerConfig config = new RunnerServerConfig();

		config.setServer(server);
		config.setPassword(password);
		config.setUser(user);
		config.setUseAD(useAD);
		config.setUrl(url);
		config.setServerLabel(serverLabel);
		config.setServerColor(model.serverColor.getValue());
		config.setEnabled(model.enabled.getValue());
		config.setDatabaseProvider(model.databaseProvider.getValue());

		// An invalid config produces a message and null. testLoadServer then skips the preview and
		// the loading step.
		if (!dbManager.isValid(config)) {
			JOptionPane.showMessageDialog((Component) view, "Connection URL or server settings aren't valid");
			return null;
		}

		try {
			// Any exception is shown to the user and returns null, and testLoadServer then does nothing.
			return dbManager.generateServer(config);
		} catch (Exception e) {
			//A server that can't be generated is treated as none
			JXErrorPane.showDialog((Component) view, new ErrorInfo("Error while creating database", e.getMessage(), null, null, e, Level.WARNING, null));
			return null;
		}

	}

	/**
	 * Clears database names left from an earlier test, appends the config, selects it so the form
	 * shows it, and focuses the server field.
	 */
	private void createNewDatabase(RunnerServerConfig config) {
		view.dbList.setListData(new String[0]);
		model.serverModel.addElement(config);
		model.serverModel.setSelectedItem(config);
		view.serverText.requestFocusInWindow();
	}

	public boolean hasSomeChanges() {
		return hasSomeChanges;
	}
}
