/*
 * Previews .txt and .csv files in the importer. accepts takes only existing regular files with
 * those extensions. preview reuses the model's CSV settings when present, has a
 * CSVPreferenceHandler build the preview pane from them, and then stores them on the model.
 */
package com.torvirix.filerunner.imports.csv;

import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.imports.core.FileImporterModel;
import com.torvirix.filerunner.imports.core.IPreviewer;
import com.torvirix.filerunner.imports.core.InvalidImportFileException;
import com.torvirix.filerunner.imports.core.MainFrame;

import java.io.File;

public class CSVPreviewer implements IPreviewer {

	private final FileImporterModel	model;
	private final MainFrame			view;

	public CSVPreviewer(final FileImporterModel model, final MainFrame view) {
		this.model = model;
		this.view = view;
	}

	@Override
	public void preview(final File f) throws InvalidImportFileException {
		final CSVPreferenceHandler cv = new CSVPreferenceHandler(model, view);
		CSVImportSettings csv = null;
		// Settings of another type, or none, are replaced by a new CSVImportSettings.
		if (!(model.getSettings() instanceof CSVImportSettings)) {
			csv = new CSVImportSettings();
		} else {
			csv = (CSVImportSettings) model.getSettings();
		}
		cv.preview(csv);
		model.setSettings(csv);
	}

	@Override
	public boolean accepts(final File file) {
		if (file != null && file.exists() && file.isFile() && FileUtils.hasExtension(file, "txt", "csv")) {
			return true;
		}
		return false;
	}
}
