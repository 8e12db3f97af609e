/*
 * Builds ExportAction subclasses that write one fixed word to a given path, runs one export to a
 * file and one to a folder, and checks that both callbacks ran on the event thread, with success
 * for the file and a FileNotFoundException for the folder. The assertions run straight after the
 * two export calls with no waiting, so they depend on each call returning only after its callback
 * has run.
 */
package com.torvirix.filerunner.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ExportAction runs its export as a UIBackgroundRunner task: the call returns once the result, or
 * the error, has reached the callback on the event thread.
 */
class ExportActionBackgroundTest {

	@TempDir
	File folder;

	private static ExportAction<Void> action(String file) {
		// The exporter ignores its rows, writes the word "written" to the stream it is given and
		// reports success.
		return new ExportAction<Void>("Test", (model, selectionOnly, out, options, p) -> {
			out.write("written".getBytes(StandardCharsets.UTF_8));
			return true;
		}, null) {
			@Override
			public String getFile(Void preferences) {
				return file;
			}
		};
	}

	@Test
	void backgroundExportHandsBackItsResultOrItsError() throws Exception {
		List<ExportResult> results = new ArrayList<>();
		List<Boolean> onEventThread = new ArrayList<>();
		File file = new File(folder, "out.txt");

		// No result tables and selection-only off; the callback records its thread and the result.
		action(file.getAbsolutePath()).export(List.of(), false, r -> {
			onEventThread.add(SwingUtilities.isEventDispatchThread());
			results.add(r);
		});
		// A folder can't be opened as the output file.
		action(folder.getAbsolutePath()).export(List.of(), false, r -> {
			onEventThread.add(SwingUtilities.isEventDispatchThread());
			results.add(r);
		});

		// Both callbacks ran, and both on the event thread.
		assertEquals(List.of(true, true), onEventThread);
		assertTrue(results.get(0).isSuccessful(), results.get(0).getFailureReason());
		// The successful export lists exactly the one file it wrote.
		assertEquals(List.of(file), results.get(0).filesExported());
		assertEquals("written", Files.readString(file.toPath()));
		assertFalse(results.get(1).isSuccessful());
		assertInstanceOf(FileNotFoundException.class, results.get(1).getException());
	}
}
