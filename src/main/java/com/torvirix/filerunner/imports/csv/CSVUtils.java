package com.torvirix.filerunner.imports.csv;

import com.torvirix.filerunner.core.FileUtils;

import java.io.File;

public class CSVUtils {

	/**
	 * Return true if this is an existing file with a txt or csv extension.
	 */
	public static boolean isCSV(final File file) {
		// Same check as CSVPreviewer.accepts.
		if (file != null && file.exists() && file.isFile() && FileUtils.hasExtension(file, "txt", "csv")) {
			return true;
		}
		return false;
	}
}
