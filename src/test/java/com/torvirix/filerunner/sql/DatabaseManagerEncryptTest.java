/*
 * Runs DatabaseManager.encrypt and decrypt on the configuration installed with
 * ConfigHandler.setConfig, with the key phrase set on that configuration. Two tests build the
 * server list from settings JSON and read the passwords back with Encrypter.decrypt. The third
 * uses a local PostgreSQL server to show that the encrypted entry still connects and that decrypt
 * restores the plain password.
 */
package com.torvirix.filerunner.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.Encrypter;
import com.torvirix.filerunner.core.GsonFactory;
import com.torvirix.filerunner.sql.postgres.PostgresDatabaseCreator;
import com.torvirix.filerunner.view.database.RunnerServerConfig;

class DatabaseManagerEncryptTest {

	@Test
	void serverWithoutPasswordInSettingsIsEncryptedAlongTheOthers() throws Exception {
		// A SQLite entry has no "password" key in settings.json.
		Config config = GsonFactory.forReading().fromJson("{\"databases\":["
				+ "{\"id\":1,\"databaseProvider\":\"MYSQL\",\"server\":\"h:3306\",\"user\":\"u\",\"password\":\"pw\",\"enabled\":true},"
				+ "{\"id\":2,\"databaseProvider\":\"SQLITE\",\"url\":\"jdbc:sqlite:x.sqlite\",\"enabled\":true}]}", Config.class);
		// encrypt works on the servers and key of the configuration installed here, which is why
		// the assertions read this same object afterwards.
		ConfigHandler.setConfig(config);
		char[] key = "phrase".toCharArray();
		config.setKeypass(key);

		DatabaseManager.encrypt(true);

		assertTrue(config.isEncryptedData());
		// Decrypting with the same key gives back the plain text, so the stored value is the
		// encrypted form.
		assertEquals("pw", Encrypter.decrypt(config.getDatabases().get(0).getPassword(), key));
		// The entry that had no password ends with an empty string rather than null.
		assertEquals("", config.getDatabases().get(1).getPassword());
	}

	@Test
	void encryptingFromLoadedServersKeepsADisabledServer() throws Exception {
		Config config = GsonFactory.forReading().fromJson("{\"databases\":["
				+ "{\"id\":7,\"databaseProvider\":\"MYSQL\",\"server\":\"off:3306\",\"user\":\"u\",\"password\":\"pw\",\"enabled\":false}]}", Config.class);
		ConfigHandler.setConfig(config);
		char[] key = "phrase".toCharArray();
		config.setKeypass(key);

		DatabaseManager.encrypt(false);

		// The entry is found by its server rather than by position, and it must still be present
		// even though it is disabled.
		RunnerServerConfig kept = config.getDatabases().stream().filter(c -> "off:3306".equals(c.getServer())).findFirst().orElseThrow();
		assertEquals("pw", Encrypter.decrypt(kept.getPassword(), key));
	}

	@Test
	void encryptedPostgresPasswordConnectsAndDecryptsBack() throws Exception {
		Database local = LocalServers.postgres();
		RunnerServerConfig server = new RunnerServerConfig();
		server.setDatabaseProvider("POSTGRES");
		server.setUrl(local.getUrl());
		server.setUser(local.getUser());
		server.setPassword(local.getPassword());
		Config config = new Config();
		config.setDatabases(new ArrayList<>(List.of(server)));
		ConfigHandler.setConfig(config);
		config.setKeypass("phrase".toCharArray());

		DatabaseManager.encrypt(true);
		RunnerServerConfig stored = config.getDatabases().get(0);
		assertNotEquals(local.getPassword(), stored.getPassword());
		// Connecting with the stored entry works although its stored password differs from the
		// plain one, so the password must be decrypted somewhere on the way to the server.
		assertTrue(new PostgresDatabaseCreator().create(stored).getDatabases().contains(LocalServers.DATABASE));

		DatabaseManager.decrypt();
		assertFalse(config.isEncryptedData());
		assertEquals(local.getPassword(), config.getDatabases().get(0).getPassword());
	}
}
