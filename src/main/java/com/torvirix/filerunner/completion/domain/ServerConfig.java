/*
 * Loads per-server usage statistics from a UTF-8 JSON file once, at construction, and writes the
 * whole storage back on request. Usage maps are keyed first by the server's configuration id and
 * then by database name, and both levels are created on demand. Callers change the returned live
 * maps and then call save, which schedules the write on a background runner. Writing and usage
 * lookup share the instance lock.
 */
package com.torvirix.filerunner.completion.domain;

import com.google.gson.Gson;
import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.core.GsonFactory;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.DatabaseFromConfig;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.siggemannen.backgroundrunner.AccumulatedBackgroundRunner;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfig implements IServerConfigHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerConfig.class);
	private final ServerConfigStorage STORAGE;
	private final String fileName;
    private static final String SETTING_FILE_ENCODING = "UTF-8";
    private static final Gson GSON_WRITER = GsonFactory.forWriting();

	/**
	 * A missing file or a JSON null leaves an empty storage. Other read errors are logged, and the
	 * storage also stays empty.
	 */
	public ServerConfig(String fileName) {
        this.fileName = fileName;
        ServerConfigStorage temp = new ServerConfigStorage();
		try (Reader reader = new InputStreamReader(new FileInputStream(fileName), SETTING_FILE_ENCODING)) {
			ServerConfigStorage storage = GsonFactory.forReading().fromJson(reader,ServerConfigStorage.class);
			if (storage!=null) {
			    temp = storage;
            }
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException))
				LOGGER.error("Couldn't load config file {}", fileName);
		}
		this.STORAGE = temp;
	}


	@Override
	public void save() {
		// The task key combines "save" with the file name, and the delay is 300 ms.
		AccumulatedBackgroundRunner.schedule("save"+this.fileName, this::store, 300, TimeUnit.MILLISECONDS);
	}

	/**
	 * Synchronized with getUsages, so serialization never runs while that method inserts map
	 * entries.
	 */
	private synchronized void store() {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(this.fileName), SETTING_FILE_ENCODING)) {
            GSON_WRITER.toJson(STORAGE, writer);
		} catch (IOException exception) {
			LOGGER.error("Couldn't save geo file for some reason", exception);
		}
	}

	/**
	 * Returns the live map without taking the lock.
	 */
	public Map<Integer, ServerContextStorage> getConfig() {
		return this.STORAGE.getServerConfig();
	}

	@Override
	public synchronized Map<String, SQLObjectUsage> getUsages(DatabaseContext context, Optional<String> section) {
		ServerDatabase db = context.getDatabase();
		Database server = db.getDb();
		String database = db.getDatabase();
		if (server instanceof DatabaseFromConfig) {
			DatabaseFromConfig conf = (DatabaseFromConfig) server;
			int id = conf.getConfig().getId();
			return STORAGE.getServerConfig().computeIfAbsent(id, (s) -> {
				return new ServerContextStorage();
			}).getUsageConfig().computeIfAbsent(database, (d) -> {
				return new HashMap<>();
			});
		}
		return new HashMap<>();
	}
}
