/*
 * Provides the singleton JSON export action, pairing a JsonExporter with a file chooser limited to
 * .json files. It needs no preferences, so getFile ignores its argument and asks the user for a
 * target each time, and each model gets its own file.
 */
package com.torvirix.filerunner.export.json;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.view.results.IResultSetTable;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

@Singleton
public class JsonExportAction extends ExportAction<Object>
{
	@Inject
	public JsonExportAction(@Named("mainFrame")JFrame mainFrame) {
		super("JSON", new JsonExporter(), mainFrame);
	}

	@Override
	public String getFile(Object preferences)
	{
		return getFileToExportTo(new FileNameExtensionFilter("JSON (*.json)", "json"));
	}

	@Override
	protected boolean isFilePerModel(List<IResultSetTable> model, boolean selectionOnly)
	{
		return true;
	}

	@Override
	public String getIcon()
	{
		return "json.png";
	}
}
