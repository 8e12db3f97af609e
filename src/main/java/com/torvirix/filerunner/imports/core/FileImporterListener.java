/*
 * Callback run by FileImporter after its import window has been closed.
 */
package com.torvirix.filerunner.imports.core;

public interface FileImporterListener
{
	void onExit();
}
