/*
 * Holds the import form's state (file name, table name, column limit and settings). Listeners
 * registered per property name are notified when a setter actually changes a value. Their lists
 * are kept in a map keyed by the property constant and created on first use.
 */
package com.torvirix.filerunner.imports.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FileImporterModel
{
	public static final String FILENAME="fileName";
	public static final String TABLENAME="tableName";
	public static final String MAX_COLUMNS="maxColumns";
	public static final String SETTINGS="settings";
	private String fileName = "";
	private String tableName = "";
	private int maxColumns;
	private ImportSettings settings = new ImportSettings();

	private final Map<String, List<FileModelListener>> modelMap = new HashMap<>();

	public void addModelListener(String name, FileModelListener listener)
	{
		createOrGetListenerList(name).add(listener);
	}

	public void removeModelListener(String name, FileModelListener listener)
	{
		createOrGetListenerList(name).remove(listener);
	}

	private void fireProperty(String name, Object oldValue, Object newValue)
	{
		// Objects.equals keeps equal values silent: calling setFileName("a") twice fires only
		// once, and null to null fires nothing.
		if (!Objects.equals(oldValue, newValue))
		{
			// Listeners receive only the new value, in registration order.
			createOrGetListenerList(name).forEach(l -> l.propertyChanged(name, newValue));
		}
	}

	private List<FileModelListener> createOrGetListenerList(String name)
	{
		// Used by remove too, so removing from an unknown name leaves an empty list behind.
		return modelMap.computeIfAbsent(name, a -> new ArrayList<>());
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		String oldValue = this.fileName;
		this.fileName = fileName;
		fireProperty(FILENAME, oldValue, fileName);
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		String oldValue = this.tableName;
		this.tableName = tableName;
		fireProperty(TABLENAME, oldValue, tableName);
	}

	public int getMaxColumns()
	{
		return maxColumns;
	}

	public void setMaxColumns(int maxColumns)
	{
		int oldValue = this.maxColumns;
		this.maxColumns = maxColumns;
		// The ints are boxed for comparison, so changing 5 to 5 fires nothing.
		fireProperty(MAX_COLUMNS, oldValue, maxColumns);
	}

	public ImportSettings getSettings()
	{
		return settings;
	}

	public void setSettings(ImportSettings settings)
	{
		ImportSettings oldValue = this.settings;
		this.settings = settings;
		fireProperty(SETTINGS, oldValue, settings);
	}

	public interface FileModelListener
	{
		void propertyChanged(String name, Object value);
	}
}
