/*
 * Extends the database server settings with a display color, an enabled flag, a numeric id and a
 * non-serialized flag for URL mode. The copy constructor copies the inherited settings through
 * their getters and derives the URL flag from whether a URL is present. equals and hashCode add
 * the color and enabled flag to the parent's comparison but leave out id and the URL flag.
 */
package com.torvirix.filerunner.view.database;

import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.filerunner.core.StringUtils;

import java.awt.Color;
import java.util.Objects;

public class RunnerServerConfig extends DatabaseServerConfig {

	/**
	 * Transient, so Java serialization skips it and a deserialized instance starts with false.
	 */
	private transient boolean urlSelected;
	private Color serverColor;
	private boolean enabled = true;
	private int id;

	public RunnerServerConfig() {

	}

	public RunnerServerConfig(final RunnerServerConfig config) {
		super();

		databaseProvider = config.getDatabaseProvider();
		options = config.getOptions();
		password = config.getPassword();
		server = config.getServer();
		serverLabel = config.getServerLabel();
		url = config.getUrl();
		useAD = config.getUseAD();
		user = config.getUser();

		// The URL flag is recomputed from the copied URL instead of being copied, so any empty URL
		// yields false.
		urlSelected = StringUtils.isNotEmpty(url);
		serverColor = config.serverColor;
		enabled = config.enabled;
		id = config.id;

	}

	public boolean isUrlSelected() {
		return urlSelected;
	}

	public void setUrlSelected(boolean urlSelected) {
		this.urlSelected = urlSelected;
	}

	public Color getServerColor() {
		return serverColor;
	}

	public void setServerColor(Color serverColor) {
		this.serverColor = serverColor;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public int hashCode() {
		// A disabled entry adds 17 and an enabled one adds 0. For example, a disabled entry with
		// no color hashes to super.hashCode() + 17.
		return super.hashCode() + (serverColor != null ? serverColor.hashCode() : 0) + (enabled ? 0 : 1) * 17;
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) {
			final RunnerServerConfig conf = (RunnerServerConfig) obj;
			return Objects.equals(serverColor, conf.serverColor) && Objects.equals(enabled, conf.enabled);
		}
		return false;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
