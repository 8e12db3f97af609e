/*
 * Keeps a history of up to ten recently opened files, mirrors it into config under
 * "recentMenu.files" as absolute paths and notifies change listeners. The history lives in a
 * RecentItemManager backed by a storer on db/recent.db that is created at construction.
 * initializeList loads saved paths from config, and openFile and addListener lead into the same
 * save-and-notify step in createMenu.
 */
package com.torvirix.filerunner.view.menu;

import com.google.gson.JsonArray;
import com.google.inject.Singleton;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.StoreItem;
import com.torvirix.filerunner.recent.ItemStorer;
import com.torvirix.filerunner.recent.RecentFilter;
import com.torvirix.filerunner.recent.RecentItemManager;
import com.torvirix.filerunner.recent.RecentItemStorer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Handles recent activities.
 */
@Singleton
public class RecentMenuHandler {

	/**
	 * Number of items in history.
	 */
	private static final int HISTORY_ITEMS = 10;
	private final RecentItemManager<File, RecentFilter> recentItems;
	private final List<IMenu.ChangeListener> listeners = new ArrayList<>();
	private final ItemStorer<File, RecentFilter> storer;

	/**
	 * The storer must be created first because the manager is constructed with it.
	 */
	RecentMenuHandler() {
		this.storer = createStorer();
		this.recentItems = new RecentItemManager<>(HISTORY_ITEMS, this.storer);
	}

	/**
	 * The db directory is relative to the working directory, and the mkdir result is not checked;
	 * if the storer throws, null is returned and passed on to the manager.
	 */
	private ItemStorer<File, RecentFilter> createStorer() {
		ItemStorer<File, RecentFilter> storer = null;
		try {
			final File dir = new File("db");
			if (!dir.exists()) {
				dir.mkdir();
			}
			storer = new RecentItemStorer("db/recent.db");

		} catch (Exception e) {
			// Without a usable store the history is kept without a storer.
		}
		return storer;
	}

	public void initializeList() {
		// Get old opened files from settings
		List<String> files = ConfigHandler.getConfig().getListValues("recentMenu.files");

		// Reverse the stored order before setting the items
		Collections.reverse(files);

		// Each stored path becomes a File, and createMenu then writes the list straight back to
		// config.
		this.recentItems.setItems(files.stream().map(m -> new File(m)).collect(Collectors.toList()));
		createMenu();
	}

	public void openFile(File file) {
		// Config is rewritten and listeners notified only when newItem reports a change.
		boolean result = this.recentItems.newItem(file);
		if (result) {
			createMenu();
		}
	}

	/**
	 * Builds no Swing items itself; it serialises the current items to config in order and tells
	 * listeners with a null argument.
	 */
	private void createMenu() {

		List<File> items = this.recentItems.items();
		JsonArray json = new JsonArray();

		// Save state in the config.
		items.stream().forEachOrdered(m -> json.add(m.getAbsolutePath()));

		ConfigHandler.getConfig().setConfigValue("recentMenu.files", json);

		// Notify listeners
		this.listeners.forEach(m -> {
			// Null listeners are skipped rather than failing the notification loop.
			if (m != null) {
				m.changed(null);
			}
		});
	}

	public List<StoreItem<File>> getHistoryItems() {
		return this.recentItems.recents();
	}

	public List<File> getItems() {
		return this.recentItems.items();
	}

	public void addListener(IMenu.ChangeListener listener) {
		this.listeners.add(listener);
		// Registering a listener immediately rewrites config and notifies every listener,
		// including the new one.
		createMenu();
	}

	public ItemStorer<File, RecentFilter> getStorer() {
		return this.storer;
	}
}
