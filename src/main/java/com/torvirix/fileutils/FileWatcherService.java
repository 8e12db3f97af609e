package com.torvirix.fileutils;

import java.io.File;
import java.io.IOException;

/**
 * Tells listeners when a watched file is changed or deleted on disk. Listeners are called with the
 * File as it was registered, from the watcher's own thread.
 */
public interface FileWatcherService {

	void addFileChangeListener(FileWatcherListener listener);

	void addFileToWatch(File file) throws IOException;

	void removeFileToWatch(File file);

	/**
	 * Drops the file's events until {@link #removeFileSuspendWatch(File)}, e.g. while the program
	 * saves it itself.
	 */
	void addFileSuspendWatch(File file);

	void removeFileSuspendWatch(File file);
}
