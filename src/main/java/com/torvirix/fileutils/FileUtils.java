package com.torvirix.fileutils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Writes text to file in the given encoding, or in the platform's default one if it is null.
	 */
	public static void writeFile(File file, String encoding, String text) throws IOException {
		Charset charset = encoding != null ? Charset.forName(encoding) : Charset.defaultCharset();
		Files.write(file.toPath(), text.getBytes(charset));
	}
}
