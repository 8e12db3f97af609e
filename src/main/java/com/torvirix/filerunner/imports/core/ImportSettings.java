/*
 * Settings object that extends AColumnSettings and adds a list of ISettingListener callbacks.
 * getSetting always throws. fireEvent passes a name with its old and new values to every listener
 * in the order they were added.
 */
package com.torvirix.filerunner.imports.core;

import java.util.ArrayList;
import java.util.List;

public class ImportSettings extends AColumnSettings
{
	private final List<ISettingListener> listeners = new ArrayList<>();

	public <T> T getSetting(String name)
	{
		throw new RuntimeException("Settings not supported");
	}

	public void addListener(ISettingListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ISettingListener listener)
	{
		listeners.remove(listener);
	}

	protected void fireEvent(String name, Object oldValue, Object newValue)
	{
		listeners.forEach(l -> l.settingChanged(name, oldValue, newValue));
	}
}
