/*
 * Keeps a newest-first list of graph settings, persisted as JSON in db/graph.json. The constructor
 * loads the file on a separate thread. store puts a setting at the front, trims the list and
 * schedules a save. loadPrevious walks the list from newest to oldest and returns the first
 * setting that resolves against a result's columns and is valid. Reads and writes of the list are
 * synchronized on this instance, including the merge done by the loading thread.
 */
package com.torvirix.filerunner.view.results.graph.simple;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.torvirix.filerunner.core.GsonFactory;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.GraphType;
import com.torvirix.filerunner.view.results.graph.ResultColumnMapper;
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

public class GraphManager implements IGraphManager {

  private static final String FILENAME = "db/graph.json";
  private final int MAX_SETTINGS = 500;
  /**
   * Holds the type of the most recently stored setting, or of the newest loaded one, and stays
   * null until either happens.
   */
  private GraphType lastType = null;

  public GraphManager() {
    // Loading runs off the calling thread, so settings can start empty. Settings stored before
    // loading finishes stay in front, and loaded entries are appended behind them.
    new Thread(this::init).start();
  }

  @Override
  public synchronized void store(ISimpleGraphSetting setting) {
    // The stored form goes in at index 0, so loadPrevious tries it first.
    settings.add(0, setting.toStorage()); //always add to beginning
    // Once the cap is exceeded, the oldest entry, which is the last one, is dropped.
    if (settings.size() > MAX_SETTINGS) {
      settings.remove(settings.size() - 1);
    }
    lastType = setting.getType();
    storeInternal();
  }

  @Override
  public synchronized Optional<ISimpleGraphSetting> loadPrevious(GraphResult gr, Optional<GraphType> preferredtype) {
    ResultColumnMapper fcm = new ResultColumnMapper(gr, false);
    for (ISimpleGraphSetting setting : settings) {
      // An empty preferred type accepts every setting, and otherwise only settings of that exact
      // type are tried.
      if (preferredtype.isPresent() && preferredtype.get() != setting.getType()) {
        continue;
      }
      Optional<ISimpleGraphSetting> res = setting.resolveFromStorage(fcm);
      // A setting that does not resolve, or resolves to an invalid one, is skipped so the next
      // older one can be tried.
      if (res.isPresent() && res.map(x -> x.isValid()).orElse(false)) {
        return res;
      }
    }
    return Optional.empty();
  }

  private void storeInternal() {
    // The save is handed to a background job keyed by name and delayed 300 ms.
    AccumulatedBackgroundRunner.schedule("saveSimpleStorage", this::store, 300, TimeUnit.MILLISECONDS);
  }

  private static final String SETTING_FILE_ENCODING = "UTF-8";
  private final List<ISimpleGraphSetting> settings = new ArrayList<>();
  private static final Gson GSON_WRITER = GsonFactory.forWriting();
  private static final Logger LOGGER = LoggerFactory.getLogger(GraphManager.class);

  private void init() {
    GraphConfig CONFIG;
    try (Reader reader = new InputStreamReader(new FileInputStream(FILENAME), SETTING_FILE_ENCODING)) {
      CONFIG = GsonFactory.forReading().fromJson(reader, GraphConfig.class);
      // Gson returns null for empty input, which leaves the list empty.
      if (CONFIG == null) {
        return;
      }
    } catch (JsonSyntaxException jsonE) {
      LOGGER.error("Couldn't load config file", jsonE);
      return;
    } catch (FileNotFoundException fe) {
      // A missing file is not logged and simply leaves the list empty.
      return;
    } catch (Exception e) {
      LOGGER.error("Couldn't load config file", e);
      return;
    }

    List<Tuple<Integer, ISimpleGraphSetting>> list = new ArrayList<>();
    list.addAll(CONFIG.simpleGraphs.stream().map(x -> Tuple.of(x.first(), (ISimpleGraphSetting) x.second())).collect(Collectors.toList()));
    // Sorting by the index written in store() restores newest-first order, so (0,A),(1,B) come
    // back as A then B.
    list.sort(Comparator.comparing(Tuple::first)); //it was added in order

    // The lock is needed because store and loadPrevious may already be running on other threads.
    synchronized (this) {
      list.forEach(t -> settings.add(t.second()));
      if (settings.size() > 0) {
        lastType = settings.get(0).getType();
      }
    }
  }

  private synchronized void store() {
    GraphConfig CONFIG = new GraphConfig();
    // Each entry is saved with its current position so init can rebuild the order, and settings of
    // any other class are left out.
    for (int i = 0; i < settings.size(); i++) {
      ISimpleGraphSetting set = settings.get(i);
      if (set instanceof SimpleGraphSetting) {
        CONFIG.simpleGraphs.add(Tuple.of(i, (SimpleGraphSetting) set));
      }
    }

    // Each save rewrites the whole file.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(FILENAME), SETTING_FILE_ENCODING)) {
      GSON_WRITER.toJson(CONFIG, writer);
    } catch (IOException e) {
      LOGGER.error("Couldn't save geo file for some reason", e);
    }
  }

  public GraphType getLastType() {
    return lastType;
  }
}
