/*
 * Builds SQL Server connections and their server contexts from stored server settings. create
 * proceeds only when isValid passes. A URL is used as it is; otherwise server, user and password
 * are used, and the password is decrypted first for non-AD logins when the global config marks
 * stored data as encrypted. Every connection carries APPLICATION_NAME. Each database context
 * receives the config field as it stands when that context is created, so initiate must have run
 * by then.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.google.inject.Singleton;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.sqlserver.SQLServerDatabase;
import com.torvirix.dbrunner.sqlserver.SQLServerDatabaseConfig;
import com.torvirix.filerunner.completion.domain.ServerConfig;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.Encrypter;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.IDatabaseContextOperator;
import com.torvirix.filerunner.sql.IServerContext;
import com.torvirix.filerunner.sql.ServerDatabase;

@Singleton
public class SQLServerDatabaseCreator implements IDatabaseContextOperator {

	private static final String APPLICATION_NAME = "FileRunner";

	private static final String CONFIG_NAME = "db/sqlserver.json";

	private ServerConfig config;

	@Override
	public void initiate() {
		this.config = new ServerConfig(CONFIG_NAME);
	}

	@Override
	public Database create(DatabaseServerConfig db) {
		// Invalid settings give null rather than an exception, so callers must check the result.
		if (!isValid(db))
			return null;
		SQLServerDatabaseConfig config;
		if (StringUtils.isNotEmpty(db.getUrl())) {
			config = new SQLServerDatabaseConfig(db.getUrl(), db.getServerLabel());
		} else {
			String password = db.getPassword();
			if (!db.getUseAD() && ConfigHandler.getConfig().isEncryptedData()) {
				try {
					password = Encrypter.decrypt(password, DatabaseManager.getKeypass());
				} catch (Exception e) {
					// A password that cannot be decrypted stops creation with an unchecked
					// exception.
					throw new RuntimeException("Couldn't decode key", e);
				}
			}
			config = new SQLServerDatabaseConfig(db.getServer(), db.getUser(), password, db.getUseAD(), db.getServerLabel());
		}
		config.setApplicationName(APPLICATION_NAME);
		return new SQLServerDatabase(config);
	}

	@Override
	public boolean isValid(DatabaseServerConfig db) {
		if (!StringUtils.isEmpty(db.getUrl()))
			return true;
		if (!StringUtils.isEmpty(db.getServer())) {
			// A user name is enough for a SQL login, while Active Directory needs no user.
			if (StringUtils.isNoneEmpty(db.getUser()) || db.getUseAD())
				return true;
		}
		return false;
	}

	@Override
	public IServerContext createContext(Database database) {
		return new SQLServerContext(database, (serverDatabase) -> new SQLServerDatabaseContext(serverDatabase, config));
	}
}
