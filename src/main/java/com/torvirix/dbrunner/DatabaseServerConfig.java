/*
 * A saved server profile as mutable bean fields that ADatabase reads for each connection. equals
 * and hashCode compare all eight fields, password and options included, so configs that differ
 * only in their label are unequal; toString shows the URL or else user@server.
 */
package com.torvirix.dbrunner;

import java.util.Map;
import java.util.Objects;

/**
 * A saved server connection. The field names are the JSON keys of the settings file, so they
 * must stay as they are.
 */
public class DatabaseServerConfig {

	protected String databaseProvider;
	/**
	 * Extra JDBC connection properties.
	 */
	protected Map<String, String> options;
	/**
	 * Starts as "" rather than null; connectionProperties leaves out an empty password.
	 */
	protected String password = "";
	protected String server;
	protected String serverLabel;
	protected String url;
	protected boolean useAD;
	protected String user;

	public DatabaseServerConfig() {

	}

	public String getDatabaseProvider() {
		return databaseProvider;
	}

	public void setDatabaseProvider(String databaseProvider) {
		this.databaseProvider = databaseProvider;
	}

	/**
	 * May be null; connectionProperties checks for that before copying.
	 */
	public Map<String, String> getOptions() {
		return options;
	}

	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServerLabel() {
		return serverLabel;
	}

	public void setServerLabel(String serverLabel) {
		this.serverLabel = serverLabel;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean getUseAD() {
		return useAD;
	}

	public void setUseAD(boolean useAD) {
		this.useAD = useAD;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public int hashCode() {
		return Objects.hash(databaseProvider, options, password, server, serverLabel, url, useAD, user);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final DatabaseServerConfig other = (DatabaseServerConfig) obj;
		return Objects.equals(databaseProvider, other.databaseProvider) && Objects.equals(options, other.options)
				&& Objects.equals(password, other.password) && Objects.equals(server, other.server)
				&& Objects.equals(serverLabel, other.serverLabel) && Objects.equals(url, other.url) && useAD == other.useAD
				&& Objects.equals(user, other.user);
	}

	/**
	 * The URL when set, else user@server.
	 */
	@Override
	public String toString() {
		if (url != null && !url.isEmpty()) {
			return url;
		}
		// Example: user "u", server "db1" give "u@db1"; user null gives "db1"; server null with
		// user "u" gives "u@".
		return (user != null && !user.isEmpty() ? user + "@" : "") + (server != null ? server : "");
	}
}
