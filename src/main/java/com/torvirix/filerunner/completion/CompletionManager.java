/*
 * Builds an autocomplete provider of code templates read from XML files under a "templates"
 * folder, resolved against the working directory. The folder is walked recursively, and each
 * regular ".xml" file whose name doesn't start with "_" goes to one CompletionXMLParser. Every
 * parsed template becomes a TemplateCompletion. A missing folder, no matching files or a failed
 * walk all yield a provider with no completions.
 */
package com.torvirix.filerunner.completion;

import com.torvirix.filerunner.completion.domain.CompletionTemplate;
import com.torvirix.filerunner.core.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.TemplateCompletion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompletionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CompletionManager.class);

	public static DefaultCompletionProvider createProvider() {
		DefaultCompletionProvider provider = new DefaultCompletionProvider();
		// The path is relative, so which folder is found depends on the process working directory.
		File templateFolder = new File("templates");
		if (!templateFolder.exists()) {
			return provider;
		}
		List<CompletionTemplate> completionTemplates = new ArrayList<>();
		try {
			List<File> files;
			// try-with-resources closes the walk stream, which holds open directory handles.
			try (Stream<Path> walk = Files.walk(Paths.get(templateFolder.getAbsolutePath()))) {
				files = walk.filter((path) -> Files.isRegularFile(path))
						.filter((path) -> FileUtils.hasExtension(path, "xml")).map((path) -> path.toFile())
						.filter(file -> !file.getName().startsWith("_")).collect(Collectors.toList());
			}
			if (files.size() == 0) {
				return provider;
			}
			CompletionXMLParser parser = new CompletionXMLParser();
			for (File file : files) {
				try {
					completionTemplates.addAll(parser.parseXML(file));
				} catch (Exception e) {
					LOGGER.error("Error loading file {}: {}", file, e);
				}
			}
		} catch (IOException | UncheckedIOException e) {
			LOGGER.error("Error while walking template folder", e);
		}

		for (CompletionTemplate compTemplate : completionTemplates) {
			provider.addCompletion(
					new TemplateCompletion(provider, compTemplate.getKeywords(), compTemplate.getDescription(), compTemplate.getText()));
		}
		return provider;
	}
}
