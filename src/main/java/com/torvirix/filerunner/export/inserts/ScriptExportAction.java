/*
 * Provides the singleton SCRIPT export action, which turns the user's choices in a script output
 * presenter into a ScriptSetting for a ScriptExporter. getPreferences pairs the presenter's
 * options with the manager's current database and the chosen file's absolute path. getFile then
 * only reads that stored path, so it returns a name only after getPreferences has produced
 * settings.
 */
package com.torvirix.filerunner.export.inserts;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.sql.OutputBuilder;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.export.scripter.IScriptOutputPresenter;

import java.util.List;

import javax.swing.JFrame;

@Singleton
public class ScriptExportAction extends ExportAction<ScriptSetting>
{

	private final     SQLManager             manager;
	@Inject
	private IScriptOutputPresenter sop;

	@Inject
	public ScriptExportAction(@Named("mainFrame") JFrame mainFrame, SQLManager manager) {
		super("SCRIPT", new ScriptExporter(), mainFrame);
		this.manager = manager;
	}

	@Override
	public ScriptSetting getPreferences(List<IResultSetTable> model, boolean selectionOnly) {
		OutputBuilder.ScriptOutput res = sop.present(container, true);

		// A null result means the presenter returned no choice, so no settings and hence no file
		// follow.
		if (res == null)
			return null;

		// Requires the presenter's actual output to be a FileOutput, since its file supplies the
		// path that getFile later returns.
		return new ScriptSetting(res.getPreferences(), manager.getCurrent(), ((OutputBuilder.FileOutput) res.getActualOutput()).getFile().getAbsolutePath());
	}

	@Override
	protected boolean isFilePerModel(List<IResultSetTable> model, boolean selectionOnly)
	{
		// Each model is written to its own file.
		return true;
	}

	@Override
	public String getIcon()
	{
		return "script.png";
	}

	@Override
	public String getFile(ScriptSetting preferences)
	{
		// Null settings mean the presenter gave no choice, so there is no file to write.
		if (preferences == null)
		{
			return null;
		}
		return preferences.getFileName();
	}
}
