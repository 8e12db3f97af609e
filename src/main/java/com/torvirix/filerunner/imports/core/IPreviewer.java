/*
 * Previews a file it accepts, or fails with InvalidImportFileException.
 */
package com.torvirix.filerunner.imports.core;

import java.io.File;

public interface IPreviewer
{
	void preview(File file) throws InvalidImportFileException;
	
	boolean accepts(File file);
}
