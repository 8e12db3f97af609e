package com.torvirix.filerunner.view.database;

import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APropertyListModel;
import com.siggemannen.binding.IProperty;

import java.awt.Color;

/**
 * Model of the add/edit servers dialog. The field properties are those of the current entry.
 * The snapshot behind isDirty and revert is a copy of every entry, as server configs are not
 * serializable.
 */
public class AddDatabaseModel extends AModel<AddDatabase> {

	public final IProperty<String> server = getProperty("current.server");
	public final IProperty<String> user = getProperty("current.user");
	public final IProperty<String> password = getProperty("current.password");
	public final IProperty<String> url = getProperty("current.url");
	public final IProperty<Boolean> useAD = getProperty("current.useAD");
	public final IProperty<String> databaseProvider = getProperty("current.databaseProvider");
	public final IProperty<Color> serverColor = getProperty("current.serverColor");
	public final IProperty<String> serverLabel = getProperty("current.serverLabel");
	public final IProperty<Boolean> urlSelected = getProperty("current.urlSelected");
	public final IProperty<Boolean> enabled = getProperty("current.enabled");

	/**
	 * Declared after the field properties, which it refreshes when another entry is chosen.
	 */
	public final BoundedListProperty<RunnerServerConfig> servers = getBoundListProperty("objects", "current", server, user,
			password, url, useAD, databaseProvider, serverColor, serverLabel, urlSelected, enabled);

	public final APropertyListModel<RunnerServerConfig> serverModel = new APropertyListModel<>(servers);

	@Override
	protected void copyObject(AddDatabase object) {
		copy = object != null ? object.copy() : null;
	}
}
