/*
 * Caller threads register files under their normalized absolute path and watch each parent folder
 * with one key. A single daemon thread, started by the first registration, blocks on the watch
 * service and maps each event back to the registered File objects. It then calls the listeners
 * outside the lock. The maps are guarded by this object's monitor, while the copy-on-write
 * listener list is read without it.
 */
package com.torvirix.fileutils;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the folders of the registered files with a {@link WatchService}. A created or modified
 * file is reported as changed, a deleted one as deleted. Registrations and suspensions are counted,
 * so a file added twice must be removed twice.
 */
public class FileWatcher implements FileWatcherService {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileWatcher.class);

	private final List<FileWatcherListener> listeners = new CopyOnWriteArrayList<>();
	/** Watched path → the File objects registered for it, with their counts. */
	private final Map<Path, Map<File, Integer>> files = new HashMap<>();
	/**
	 * Path to suspension count; while a path has an entry here, its events are dropped.
	 */
	private final Map<Path, Integer> suspended = new HashMap<>();
	/**
	 * One key per parent folder, shared by every watched file in that folder.
	 */
	private final Map<Path, WatchKey> folders = new HashMap<>();
	private WatchService watchService;

	@Override
	public void addFileChangeListener(FileWatcherListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized void addFileToWatch(File file) throws IOException {
		// Normalizing makes differently written paths to one file share a key, and lets them match
		// the paths that events resolve against the folder.
		Path path = path(file);
		Path folder = path.getParent();
		if (folder == null) {
			throw new IOException("No folder to watch for " + file);
		}
		if (!folders.containsKey(folder)) {
			// The service and its thread are created once, on first need, and kept from then on.
			if (watchService == null) {
				watchService = FileSystems.getDefault().newWatchService();
				Thread thread = new Thread(this::processEvents, "FileWatcher");
				thread.setDaemon(true);
				thread.start();
			}
			folders.put(folder, folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE));
		}
		// Counts are kept per File object, so two File objects with the same path are both
		// reported.
		files.computeIfAbsent(path, p -> new LinkedHashMap<>()).merge(file, 1, Integer::sum);
	}

	@Override
	public synchronized void removeFileToWatch(File file) {
		Path path = path(file);
		Map<File, Integer> registered = files.get(path);
		if (registered == null) {
			return;
		}
		// Returning null drops the entry: a count of 2 becomes 1, and a count of 1 is removed.
		registered.computeIfPresent(file, (f, count) -> count > 1 ? count - 1 : null);
		if (!registered.isEmpty()) {
			return;
		}
		files.remove(path);
		Path folder = path.getParent();
		// The folder's key is cancelled only once no remaining watched path lies in that folder.
		if (files.keySet().stream().noneMatch(p -> folder.equals(p.getParent()))) {
			WatchKey key = folders.remove(folder);
			if (key != null) {
				key.cancel();
			}
		}
	}

	@Override
	public synchronized void addFileSuspendWatch(File file) {
		suspended.merge(path(file), 1, Integer::sum);
	}

	@Override
	public synchronized void removeFileSuspendWatch(File file) {
		suspended.computeIfPresent(path(file), (p, count) -> count > 1 ? count - 1 : null);
	}

	private static Path path(File file) {
		return file.toPath().toAbsolutePath().normalize();
	}

	private void processEvents() {
		while (true) {
			WatchKey key;
			try {
				// The thread ends when interrupted or when the service is closed.
				key = watchService.take();
			} catch (InterruptedException | ClosedWatchServiceException e) {
				return;
			}
			Path folder = (Path) key.watchable();
			for (WatchEvent<?> event : key.pollEvents()) {
				// An overflow means events were lost and carries no path to report.
				if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}
				Path path = folder.resolve((Path) event.context());
				List<File> report;
				// The File objects are copied under the lock, so listeners run without holding it.
				synchronized (this) {
					Map<File, Integer> registered = files.get(path);
					if (registered == null || suspended.containsKey(path)) {
						continue;
					}
					report = new ArrayList<>(registered.keySet());
				}
				boolean deleted = event.kind() == StandardWatchEventKinds.ENTRY_DELETE;
				for (File file : report) {
					for (FileWatcherListener listener : listeners) {
						try {
							if (deleted) {
								listener.fileDeleted(file);
							} else {
								listener.fileChanged(file);
							}
						} catch (RuntimeException e) {
							LOGGER.error("Error while reporting a change of " + file, e);
						}
					}
				}
			}
			// Reset re-arms the key for further events and returns false once the key is no longer
			// valid.
			if (!key.reset()) {
				// The folder is gone; a later registration watches it anew.
				synchronized (this) {
					// This removes the mapping only while it still holds this key, so a key
					// registered since is kept.
					folders.remove(folder, key);
				}
			}
		}
	}
}
