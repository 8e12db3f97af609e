/*
 * Per-server part of the JSON file. It maps a database name to usage records keyed by object name.
 */
package com.torvirix.filerunner.completion.domain;

import java.util.HashMap;
import java.util.Map;

public class ServerContextStorage {
	private Map<String, Map<String, SQLObjectUsage>> usageConfig = new HashMap<>();

	public Map<String, Map<String, SQLObjectUsage>> getUsageConfig() {
		return usageConfig;
	}

	public void setUsageConfig(Map<String, Map<String, SQLObjectUsage>> config) {
		this.usageConfig = config;
	}

}
