/*
 * Holds one script export's choices: the scripting options, the target server database and the
 * output file name.
 */
package com.torvirix.filerunner.export.inserts;

import com.torvirix.dbrunner.table.ScriptOptions;
import com.torvirix.filerunner.sql.ServerDatabase;

public class ScriptSetting
{
	private final ScriptOptions options;
	private final ServerDatabase database;
	/**
	 * The only non-final field; setFileName can replace the path after construction.
	 */
	private       String        fileName;

	public ScriptSetting(ScriptOptions options, ServerDatabase database, String fileName)
	{
		this.options = options;
		this.database = database;
		this.fileName = fileName;
	}

	public ScriptOptions getOptions()
	{
		return options;
	}

	public ServerDatabase getDatabase()
	{
		return database;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
}
