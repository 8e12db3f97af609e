/*
 * Checks both halves of the recent-files history. RecentItemManager keeps a capped in-memory list
 * with the newest item first. RecentItemStorer appends every use to a SQLite file and hands the
 * uses back newest first, page by page through a filter.
 */
package com.torvirix.filerunner.recent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.filerunner.core.StoreItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The recent-files list and its SQLite store, as RecentMenuHandler joins them.
 */
class RecentFilesTest {

	@Test
	void newestFileComesFirstInTheListAndTheStore() throws Exception {
		Path db = Files.createTempDirectory("recent").resolve("recent.db");
		RecentItemStorer storer = new RecentItemStorer(db.toString());
		RecentItemManager<File, RecentFilter> manager = new RecentItemManager<>(2, storer);
		File a = new File("/tmp/a.sql"), b = new File("/tmp/b.sql"), c = new File("/tmp/c.sql");

		manager.newItem(a);
		manager.newItem(b);
		// Using a again moves it to the front instead of adding a second copy.
		manager.newItem(a);
		assertEquals(List.of(a, b), manager.items());

		// With room for two, adding c drops b, the oldest.
		manager.newItem(c);
		assertEquals(List.of(c, a), manager.items());

		List<File> stored = storer.listItems().stream().map(s -> s.getItem()).collect(Collectors.toList());
		// The store keeps every use, repeats included, so four rows come back for three files.
		assertEquals(List.of(c, a, b, a), stored);
	}

	@Test
	void pagingStopsAfterTheLastOlderRow() throws Exception {
		Path db = Files.createTempDirectory("recent").resolve("recent.db");
		RecentItemStorer storer = new RecentItemStorer(db.toString());
		File a = new File("/tmp/a.sql"), b = new File("/tmp/b.sql"), c = new File("/tmp/c.sql");
		storer.storeItems(List.of(new StoreItem<>(a), new StoreItem<>(b), new StoreItem<>(c)));
		// Calls with this same filter return successive pages of two, newest first: c and b, then
		// a, then nothing.
		RecentFilter page = RecentFilter.create().setMaxItems(2);

		assertEquals(List.of(c, b), storer.listItems(page).stream().map(s -> s.getItem()).collect(Collectors.toList()));
		// The last page holds one row; scrolling on must not fetch it again.
		assertEquals(List.of(a), storer.listItems(page).stream().map(s -> s.getItem()).collect(Collectors.toList()));
		assertEquals(List.of(), storer.listItems(page));
	}
}
