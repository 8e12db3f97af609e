/*
 * Receives a named setting change with its old and new values.
 */
package com.torvirix.filerunner.imports.core;

public interface ISettingListener
{
	void settingChanged(String name,Object oldValue,Object newValue);
}
