/*
 * Keeps a newest-first list of saved geo visualization settings, capped at 500 entries, and
 * persists it as JSON in db/geo.json along with the last play speed. The constructor starts a
 * background thread that reads the file and fills the list. store() prepends a setting and
 * schedules a delayed save. loadPrevious() scans the list from newest to oldest for one that
 * resolves against the columns of a given result. The shared list is read and changed only while
 * holding the instance lock.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.torvirix.filerunner.core.GsonFactory;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.IGraphSetting;
import com.torvirix.filerunner.view.results.graph.ResultColumnMapper;
import com.torvirix.filerunner.view.results.graph.geo.options.FromToGeo;
import com.torvirix.filerunner.view.results.graph.geo.options.GeoType;
import com.torvirix.filerunner.view.results.graph.geo.options.IGeoSetting;
import com.torvirix.filerunner.view.results.graph.geo.options.SingleGeo;
import com.siggemannen.backgroundrunner.AccumulatedBackgroundRunner;
import com.siggemannen.core.Tuple;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoManager implements IGeoManager {
	
	/**
	 * Upper bound on remembered settings; store() drops the oldest entry once this is exceeded.
	 */
	private final int MAX_SETTINGS = 500;

	private GeoType lastType = null;
	/**
	 * Used as the default when the file is missing or holds no play speed.
	 */
	private PlaySpeed lastPlaySpeed = PlaySpeed.FAST;
	
	private final static String FILENAME = "db/geo.json";
	
	private static final String SETTING_FILE_ENCODING = "UTF-8";

	/**
	 * Ordered newest first: store() inserts at index 0 and the save writes each entry's index so
	 * init() can restore this order.
	 */
	private final List<IGeoSetting> settings = new ArrayList<>();
	
	private static final Gson GSON_WRITER = GsonFactory.forWriting();
	private static final Logger LOGGER = LoggerFactory.getLogger(GeoManager.class);

	public GeoManager() {
		new Thread(this::init).start();
	}

	@Override
	public synchronized void store(IGeoSetting gw) {
		// Only the converted storage form is kept, and loadPrevious() turns it back into a live
		// setting with resolveFromStorage().
		settings.add(0, gw.toStorage());
		if (settings.size() > MAX_SETTINGS) {
			// The list grows by at most one per call, so removing one tail element (the oldest)
			// keeps the size at 500.
			settings.remove(settings.size() - 1);
		}
		lastType = gw.getType();
		storeInternal();
	}

	@Override
	public synchronized Optional<IGeoSetting> loadPrevious(GraphResult gr, Optional<GeoType> preferredtype) {
		// Maps the result's columns once; every stored setting then resolves against the same
		// mapper.
		final ResultColumnMapper fcm = new ResultColumnMapper(gr, false);

		for (IGeoSetting setting : settings) {
			if (preferredtype.isPresent() && preferredtype.get() != setting.getType()) {
				continue;
			}
			final Optional<IGeoSetting> res = setting.resolveFromStorage(fcm);
			if (res.isPresent() && res.map(IGraphSetting::isValid).orElse(false)) {
				return res;
			}
		}
		return Optional.empty();
	}
	
	private void storeInternal() {
		// Defers the write by 300 ms under a fixed key, so several quick store() or
		// setLastPlaySpeed() calls can lead to one file write of the list as it is at that time.
		AccumulatedBackgroundRunner.schedule("saveGeoStorage", this::store, 300, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs on the thread started by the constructor. A missing file leaves the list empty without
	 * logging. Bad JSON or other read errors are logged and also leave it empty.
	 */
	private void init() {
		GeoConfig CONFIG;
		try (Reader reader = new InputStreamReader(new FileInputStream(FILENAME), SETTING_FILE_ENCODING)) {
			CONFIG = GsonFactory.forReading().fromJson(reader, GeoConfig.class);
			if (CONFIG == null) {
				return;
			}
		} catch (JsonSyntaxException jsonE) {
			LOGGER.error("Couldn't load config file", jsonE);
			return;
		} catch (FileNotFoundException fe) {
			return;
		} catch (Exception e) {
			LOGGER.error("Couldn't load config file", e);
			return;
		}

		List<Tuple<Integer, IGeoSetting>> list = new ArrayList<>();

		// Entries from all three type groups are merged into one list and then sorted by their
		// saved index. For example, tripGeos (0), singleGeos (1) and heatMapGeos (2) come back in
		// the order trip, waypoint, heatmap.
		list.addAll(CONFIG.heatMapGeos.stream().map(x -> Tuple.<Integer, IGeoSetting>of(x.first(), x.second()))
				.collect(Collectors.toList()));
		list.addAll(CONFIG.singleGeos.stream().map(x -> Tuple.<Integer, IGeoSetting>of(x.first(), x.second()))
				.collect(Collectors.toList()));
		list.addAll(CONFIG.tripGeos.stream().map(x -> Tuple.<Integer, IGeoSetting>of(x.first(), x.second()))
				.collect(Collectors.toList()));

		lastPlaySpeed = CONFIG.playSpeed != null ? CONFIG.playSpeed : PlaySpeed.FAST;

		list.sort(Comparator.comparing(Tuple::first));

		// File reading happens outside the lock; only the list update and lastType are done while
		// holding it.
		synchronized (this) {
			for (Tuple<Integer, IGeoSetting> t : list) {
				settings.add(t.second());
			}

			if (settings.size() > 0) {
				// Index 0 is the most recently stored setting, so lastType reflects the newest
				// saved entry.
				lastType = settings.get(0).getType();
			}
		}
	}

	/**
	 * Splits the list into the three JSON groups, tagging each setting with its list position.
	 * SingleGeo entries go by type, WAYPOINT or HEATMAP. Anything else is cast to FromToGeo, so a
	 * setting of another class here would fail the cast.
	 */
	private synchronized void store() {
		final GeoConfig CONFIG = new GeoConfig();
		for (int i = 0; i < settings.size(); i++) {
			final IGeoSetting set = settings.get(i);
			if (set instanceof SingleGeo && set.getType() == GeoType.WAYPOINT) {
				CONFIG.singleGeos.add(Tuple.of(i, (SingleGeo) set));
			} else if (set instanceof SingleGeo && set.getType() == GeoType.HEATMAP) {
				CONFIG.heatMapGeos.add(Tuple.of(i, (SingleGeo) set));
			} else {
				CONFIG.tripGeos.add(Tuple.of(i, (FromToGeo) set));
			}
		}
		CONFIG.playSpeed = lastPlaySpeed;
		// An I/O failure is only logged; the in-memory list stays as it is.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(FILENAME), SETTING_FILE_ENCODING)) {
			GSON_WRITER.toJson(CONFIG, writer);
		} catch (IOException ioE) {
			LOGGER.error("Couldn't save geo file for some reason", ioE);
		} 
	}

	public GeoType getLastType() {
		return lastType;
	}

	public PlaySpeed getLastPlaySpeed() {
		return lastPlaySpeed;
	}

	/**
	 * Persists the new speed through the same delayed save as settings.
	 */
	public void setLastPlaySpeed(PlaySpeed lastPlaySpeed) {
		this.lastPlaySpeed = lastPlaySpeed;
		storeInternal();
	}
}
