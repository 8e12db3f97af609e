/*
 * Callbacks for watched files that are changed or deleted on disk.
 */
package com.torvirix.fileutils;

import java.io.File;

public interface FileWatcherListener {

	void fileChanged(File file);

	void fileDeleted(File file);
}
