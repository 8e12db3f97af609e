/*
 * Importer contract: canImport picks the file, and importFile reports through the context.
 */
package com.torvirix.filerunner.imports.core;

import java.io.File;

public interface IImporter
{
	boolean canImport(File file);

	void importFile(File file,ExecutionContext<ImportResult> context);
}
