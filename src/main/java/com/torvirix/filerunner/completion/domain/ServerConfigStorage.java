/*
 * Root object of the JSON file: a map from server configuration id to that server's per-database
 * usage data.
 */
package com.torvirix.filerunner.completion.domain;

import java.util.HashMap;
import java.util.Map;

public class ServerConfigStorage {
	private Map<Integer, ServerContextStorage> serverConfig = new HashMap<>();

	public Map<Integer, ServerContextStorage> getServerConfig() {
		return serverConfig;
	}

	public void setServerConfig(Map<Integer, ServerContextStorage> serverConfig) {
		this.serverConfig = serverConfig;
	}

}
