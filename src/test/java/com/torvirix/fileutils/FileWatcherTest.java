/*
 * Checks on real files in a temporary folder that the watcher tells its listener when a watched
 * file is written or deleted. It also checks that a write to a suspended file is dropped while a
 * write to another file in the same folder is still reported. The listener turns each callback
 * into a string on a queue, and each test waits up to 20 seconds for the next one.
 */
package com.torvirix.fileutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWatcherTest {
	@TempDir
	Path dir;

	/**
	 * A blocking queue lets a test wait for a callback with a timeout; poll gives null when none
	 * arrives, which makes assertEquals fail.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private final FileWatcherListener listener = new FileWatcherListener() {
		@Override
		public void fileChanged(File file) {
			events.add("changed " + file.getPath());
		}

		@Override
		public void fileDeleted(File file) {
			events.add("deleted " + file.getPath());
		}
	};

	@Test
	void fileChangedOrDeletedByAnotherWriterIsReported() throws Exception {
		File file = dir.resolve("a.sql").toFile();
		Files.writeString(file.toPath(), "select 1");
		FileWatcherService watcher = new FileWatcher();
		watcher.addFileChangeListener(listener);
		watcher.addFileToWatch(file);

		Files.writeString(file.toPath(), "select 2");
		assertEquals("changed " + file.getPath(), events.poll(20, TimeUnit.SECONDS));

		// Drops any extra change events left from the write, so only events from the delete are
		// checked.
		events.clear();
		Files.delete(file.toPath());
		String event;
		// A delete may first bring more change events; those are skipped until another event
		// arrives or the wait times out.
		do {
			event = events.poll(20, TimeUnit.SECONDS);
		} while (event != null && event.startsWith("changed"));
		assertEquals("deleted " + file.getPath(), event);
	}

	@Test
	void eventsOfASuspendedFileAreDropped() throws Exception {
		File saved = dir.resolve("saved.sql").toFile();
		File other = dir.resolve("other.sql").toFile();
		Files.writeString(saved.toPath(), "");
		Files.writeString(other.toPath(), "");
		FileWatcherService watcher = new FileWatcher();
		watcher.addFileChangeListener(listener);
		watcher.addFileToWatch(saved);
		watcher.addFileToWatch(other);

		watcher.addFileSuspendWatch(saved);
		Files.writeString(saved.toPath(), "select 1");
		// Events of one folder come in order, so the other file's event comes after the saved one's.
		Files.writeString(other.toPath(), "select 2");
		// The first event must be for the other file; an event for the suspended file would reach
		// the queue first and fail this.
		assertEquals("changed " + other.getPath(), events.poll(20, TimeUnit.SECONDS));
	}
}
