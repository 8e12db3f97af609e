/*
 * Finds the colour set for a database server and turns it into an inline marker string through
 * ColorUtils.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.DatabaseFromConfig;
import com.torvirix.filerunner.view.ColorUtils;
import com.torvirix.filerunner.view.database.RunnerServerConfig;

import java.awt.Color;

public class DatabaseUtils {
	/**
	 * Returns an empty string when the wrapper or its config is null, instead of passing null on.
	 */
	public static String getColorBlob(DatabaseFromConfig config) {
		if (config == null)
			return "";
		RunnerServerConfig config2 = config.getConfig();
		if (config2 == null)
			return "";
		return getColorBlob(config2);
	}

	/**
	 * A null config reaches ColorUtils as a null colour.
	 */
	public static String getColorBlob(RunnerServerConfig config) {
		return ColorUtils.getColorBlobFromColor(config != null ? config.getServerColor() : null);
	}

	public static String getColorBlob(Database db) {
		return ColorUtils.getColorBlobFromColor(getColor(db));
	}

	/**
	 * DatabaseFromConfig is checked first, and one with no config gives null without falling
	 * through to the RunnerServerConfig check. A null db or any other Database also gives null.
	 */
	public static Color getColor(Database db) {
		if (db instanceof DatabaseFromConfig) {
			RunnerServerConfig config = ((DatabaseFromConfig) db).getConfig();
			if (config != null) {
				return config.getServerColor();
			}
		} else if (db instanceof RunnerServerConfig) {
			return ((RunnerServerConfig) db).getServerColor();
		}
		return null;
	}
}
