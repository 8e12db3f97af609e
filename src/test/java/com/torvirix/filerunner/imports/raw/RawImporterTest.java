/*
 * Writes a two-entry zip, with one entry inside a folder, and imports it twice into a SQLite file
 * through RawImporter with unpacking on. The first import stores each entry whole, with its path
 * in a second column. The second import reuses the same settings object with a new table and line
 * splitting, so the path, encoding and unpack choices carry over.
 */
package com.torvirix.filerunner.imports.raw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.filerunner.core.Encoding;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.RecordingStatus;
import com.torvirix.filerunner.sql.ServerDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Importing the files of a zip archive into SQLite, one row per file and one row per line.
 */
class RawImporterTest {

	@TempDir
	File folder;

	@Test
	void importsEachFileOfAnArchive() throws Exception {
		File zip = new File(folder, "two.zip");
		// No entry is closed explicitly because ZipOutputStream closes the open entry when the
		// next one starts and when the stream itself closes.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("first file".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("dir/b.txt"));
			out.write("second\nfile".getBytes(StandardCharsets.UTF_8));
		}
		Database db = LocalServers.sqlite(new File(folder, "raw.db"));
		ServerDatabase target = new ServerDatabase(db, Database.DEFAULT_DATABASE);
		RawImportSettings settings = new RawImportSettings();
		settings.setTableName("raw_files");
		settings.setColumnName("content");
		settings.setStyle(RawStyle.STRING_FILE);
		settings.setEncoding(Encoding.UTF8);
		settings.setUnpackFile(true);
		settings.setAddFileNameField(true);
		settings.setFileNameField("path");

		ImportResult result = new RawImporter(null).doImport(target, List.of(zip), settings, new RecordingStatus().simple());

		assertTrue(result.isSuccessful(), result.getFailureReason());
		assertEquals(2, result.getRowsImported());
		// The stored path is the archive's absolute path plus the entry name, so the nested entry
		// keeps its forward slash, as in <zip path><separator>dir/b.txt.
		String prefix = zip.getAbsolutePath() + File.separator;
		assertEquals(List.of("first file|" + prefix + "a.txt", "second\nfile|" + prefix + "dir/b.txt"),
				RecordingStatus.rows(db, Database.DEFAULT_DATABASE, "SELECT content, path FROM raw_files ORDER BY path"));

		settings.setTableName("raw_lines");
		settings.setSplitOnNewLines(true);
		result = new RawImporter(null).doImport(target, List.of(zip), settings, new RecordingStatus().simple());

		// Splitting on newlines makes the second entry two rows, so the one-line first entry plus
		// two lines gives three.
		assertEquals(3, result.getRowsImported());
		assertEquals(List.of("first file", "second", "file"),
				RecordingStatus.rows(db, Database.DEFAULT_DATABASE, "SELECT content FROM raw_lines ORDER BY rowid"));
	}
}
