/*
 * Keeps a bounded list of settings of type T and saves it through a JsonStorer under the given
 * type key. A constructor creates the storer and starts init on a new thread; init loads the saved
 * list and merges in any settings added in the meantime. store appends a setting, trims the oldest
 * and schedules a save through AccumulatedBackgroundRunner, which later calls store() to write the
 * whole list. All methods that touch settings or storeItem are synchronized on the manager.
 * getColumns is a helper for subclasses that builds column choices from a result table.
 */
package com.torvirix.filerunner.view.results.graph;

import com.google.common.reflect.TypeToken;
import com.torvirix.filerunner.core.JsonStorer;
import com.torvirix.filerunner.core.StoreItem;
import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.FieldType;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.backgroundrunner.AccumulatedBackgroundRunner;
import com.siggemannen.core.ListUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * @param <T>
 *            Settings
 */
public abstract class AGraphManager<T> {

	/**
	 * Cap on remembered settings; once it is exceeded, entries are dropped from index 0, so the
	 * newest are kept.
	 */
	protected final int MAX_SETTINGS = 500;
	protected List<T> settings = new ArrayList<>();
	/**
	 * Stays null if the storer could not be created; storeInternal then skips saving, so settings
	 * live only in memory.
	 */
	protected JsonStorer<List<T>> STORER = null;
	/**
	 * Holds the single persisted list; it stays null until init has run, and store() does nothing
	 * while it is null.
	 */
	protected StoreItem<List<T>> storeItem;
	private final String type;

	public AGraphManager(String type, TypeToken<List<T>> tt) {
		this.type = type;
		try {
			STORER = new JsonStorer<>(type, tt.getType());
			// Loading runs on its own thread, so the constructor does not wait on storage; the
			// thread is started only once the storer exists.
			new Thread(this::init).start();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public AGraphManager(String type, int version, JsonStorer.JsonUpgrader tt) {
		this.type = type;
		try {
			STORER = new JsonStorer<>(type, version, tt);
			new Thread(this::init).start();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With 500 entries already held, adding a 501st removes the first; the write itself happens
	 * later, not here.
	 */
	public synchronized void store(T setting) {
		settings.add(setting);

		if (settings.size() > MAX_SETTINGS) {
			settings.remove(0);
		}

		storeInternal();
	}

	protected void storeInternal() {
		if (STORER == null) {
			return;
		}

		// Keyed by type and delayed 300 ms; the scheduled store() writes whatever the list holds
		// when it runs.
		AccumulatedBackgroundRunner.schedule(type, () -> store(), 300, TimeUnit.MILLISECONDS);
	}

	/**
	 * Only the first stored item is used. Example: 498 saved plus 5 pending gives 503, trimmed
	 * from the front to 500, which keeps all 5 new ones. With nothing stored, a new StoreItem
	 * wraps the pending list. A save is scheduled only if something was pending.
	 */
	protected synchronized void init() {
		List<T> pending = settings;
		List<StoreItem<List<T>>> items = STORER.listItems();
		if (items != null && items.size() > 0) {
			storeItem = items.get(0);

			List<T> item = storeItem.getItem();
			settings = new ArrayList<>(item);
			settings.addAll(pending);
			while (settings.size() > MAX_SETTINGS) {
				settings.remove(0);
			}

		} else {
			settings = new ArrayList<>(pending);
			storeItem = new StoreItem<>(settings);
		}
		if (!pending.isEmpty()) {
			storeInternal();
		}
	}

	protected synchronized void store() {
		if (storeItem == null) {
			return;
		}
		STORER.updateItem(storeItem.updateItem(settings));
	}

	/**
	 * Returns index/name pairs; with onlyNumbers, only long, float, integer and boolean columns
	 * are kept, so booleans count as numeric.
	 */
	protected List<TextListItem<Integer>> getColumns(IResultSetTable m, boolean onlyNumbers) {
		List<TextListItem<Integer>> cols = new ArrayList<>();
		for (int i = 0; i < m.getColumnCount(); i++) {
			FieldType fieldType = m.getFieldType(i);
			if (!onlyNumbers || ListUtils.in(fieldType, FieldType.SQLLONG, FieldType.SQLFLOAT, FieldType.SQLINTEGER, FieldType.SQLBOOLEAN)) {
				cols.add(new TextListItem<>(i, m.getColumnName(i)));
			}
		}
		return cols;
	}
}
