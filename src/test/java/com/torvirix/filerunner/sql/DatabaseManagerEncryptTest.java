package com.torvirix.filerunner.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.Encrypter;
import com.torvirix.filerunner.core.GsonFactory;

class DatabaseManagerEncryptTest {

	@Test
	void serverWithoutPasswordInSettingsIsEncryptedAlongTheOthers() throws Exception {
		// A SQLite entry has no "password" key in settings.json.
		Config config = GsonFactory.forReading().fromJson("{\"databases\":["
				+ "{\"id\":1,\"databaseProvider\":\"MYSQL\",\"server\":\"h:3306\",\"user\":\"u\",\"password\":\"pw\",\"enabled\":true},"
				+ "{\"id\":2,\"databaseProvider\":\"SQLITE\",\"url\":\"jdbc:sqlite:x.sqlite\",\"enabled\":true}]}", Config.class);
		ConfigHandler.setConfig(config);
		char[] key = "phrase".toCharArray();
		config.setKeypass(key);

		DatabaseManager.encrypt(true);

		assertTrue(config.isEncryptedData());
		assertEquals("pw", Encrypter.decrypt(config.getDatabases().get(0).getPassword(), key));
		assertEquals("", config.getDatabases().get(1).getPassword());
	}
}
