/*
 * Writes a template XML file into a new temporary subfolder of the working folder's templates
 * folder, builds the completion provider, and checks that the template comes back under its
 * keyword with its description and with the ${table} parameter inserted as its name. Cleanup
 * removes only what the test added.
 */
package com.torvirix.filerunner.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JTextArea;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.TemplateCompletion;
import org.junit.jupiter.api.Test;

class CompletionManagerTest {

	@Test
	void aTemplateFileInTheTemplatesFolderLoadsAsACompletion() throws Exception {
		// The templates folder is read from the working folder, subfolders included.
		Path templates = Paths.get("templates");
		// Recorded so cleanup deletes the whole templates folder only when the test created it,
		// and otherwise just the temporary subfolder.
		boolean created = !Files.exists(templates);
		Files.createDirectories(templates);
		Path folder = Files.createTempDirectory(templates, "test");
		try {
			Files.writeString(folder.resolve("select.xml"), "<templates>\n<template>\n<keyword>selc</keyword>\n"
					+ "<description>Select and count</description>\n<text>\nSELECT COUNT(*) FROM ${table}\n</text>\n</template>\n</templates>\n");
			DefaultCompletionProvider provider = CompletionManager.createProvider();
			List<Completion> found = provider.getCompletionByInputText("selc");
			assertEquals(1, found.size());
			TemplateCompletion template = (TemplateCompletion) found.get(0);
			assertEquals("Select and count", template.getDefinitionString());
			// Inserted into a plain JTextArea, the ${table} placeholder becomes the bare word
			// table.
			assertEquals("SELECT COUNT(*) FROM table", template.getInsertionInfo(new JTextArea(), false).getTextToInsert());
		} finally {
			// Reverse order lists children before their parents, so files are deleted before the
			// folders that hold them; File.delete does not remove a non-empty folder.
			try (Stream<Path> files = Files.walk(created ? templates : folder)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
