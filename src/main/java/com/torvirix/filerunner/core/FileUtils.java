package com.torvirix.filerunner.core;

import com.siggemannen.core.Tuple;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Reading files and resources, file names, and the file dialogs.
 *
 * Encodings are Java charset names as listed in Encoding ("UTF8", "UTF-16LE", "Cp1252", ...); a
 * null charset means detect it: a byte order mark decides first, then text that is valid UTF-8 is
 * UTF-8, and anything else is read as Windows-1252. A leading byte order mark never ends up in the
 * text.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Reads the whole stream in the given charset and closes it.
	 */
	public static String streamContents(InputStream stream, String charset) throws IOException {
		try (InputStream in = stream) {
			return new String(decode(in.readAllBytes(), charset).first());
		}
	}

	/**
	 * The text of the file and the encoding it was read with.
	 */
	public static Tuple<String, String> fileContent(File file) throws IOException {
		Tuple<char[], String> decoded = decode(Files.readAllBytes(file.toPath()), null);
		return Tuple.of(new String(decoded.first()), decoded.second());
	}

	public static String fileContent(File file, String charset) throws IOException {
		return new String(decode(Files.readAllBytes(file.toPath()), charset).first());
	}

	/**
	 * The number of characters read, the characters and the encoding they were read with.
	 */
	public static Tuple<Integer, Tuple<char[], String>> fileContents(File file) throws IOException {
		return withLength(decode(Files.readAllBytes(file.toPath()), null));
	}

	/**
	 * Like fileContents(File), for a stream that the caller closes.
	 */
	public static Tuple<Integer, Tuple<char[], String>> fileContents(InputStream stream, String charset) throws IOException {
		return withLength(decode(stream.readAllBytes(), charset));
	}

	private static Tuple<Integer, Tuple<char[], String>> withLength(Tuple<char[], String> decoded) {
		return Tuple.of(decoded.first().length, decoded);
	}

	private static Tuple<char[], String> decode(byte[] bytes, String charset) {
		String encoding = charset != null ? charset : detectEncoding(bytes);
		// Malformed input becomes replacement characters rather than an error.
		CharBuffer chars = Charset.forName(encoding).decode(ByteBuffer.wrap(bytes));
		if (chars.hasRemaining() && chars.get(chars.position()) == '\uFEFF') {
			chars.position(chars.position() + 1);
		}
		char[] text = new char[chars.remaining()];
		chars.get(text);
		return Tuple.of(text, encoding);
	}

	private static String detectEncoding(byte[] bytes) {
		if (startsWith(bytes, 0xEF, 0xBB, 0xBF)) {
			return Encoding.UTF8.getEncoding();
		}
		if (startsWith(bytes, 0xFF, 0xFE, 0, 0) || startsWith(bytes, 0, 0, 0xFE, 0xFF)) {
			return Encoding.UTF32.getEncoding();
		}
		if (startsWith(bytes, 0xFF, 0xFE)) {
			return Encoding.UTF16LE.getEncoding();
		}
		if (startsWith(bytes, 0xFE, 0xFF)) {
			return Encoding.UTF16BE.getEncoding();
		}
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return Encoding.UTF8.getEncoding();
		} catch (CharacterCodingException e) {
			return Encoding.WIN1252.getEncoding();
		}
	}

	private static boolean startsWith(byte[] bytes, int... prefix) {
		if (bytes.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if ((bytes[i] & 0xFF) != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The extension with its dot (".sql"), or null when the name has none. A leading dot, as in
	 * ".gitignore", does not start an extension.
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot) : null;
	}

	/**
	 * The path without the extension, so "/data/out.csv" gives "/data/out".
	 */
	public static String getFileWithoutExtension(File file) {
		String path = file.getPath();
		String extension = getExtension(file);
		return extension == null ? path : path.substring(0, path.length() - extension.length());
	}

	public static boolean hasNoExtension(File file) {
		return getExtension(file) == null;
	}

	/**
	 * True when the extension is one of the given ones (without dot), ignoring case.
	 */
	public static boolean hasExtension(File file, String... extensions) {
		String extension = getExtension(file);
		if (extension == null) {
			return false;
		}
		for (String candidate : extensions) {
			if (extension.substring(1).equalsIgnoreCase(candidate)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasExtension(Path path, String... extensions) {
		return hasExtension(path.toFile(), extensions);
	}

	/**
	 * True when the file's name is one of the given names, ignoring case.
	 */
	public static boolean hasName(File file, String... names) {
		for (String name : names) {
			if (file.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the files that could not be opened, with the reason for each, in one error dialog.
	 * Nothing is shown for an empty list.
	 */
	public static void displayFileMessages(List<Tuple<File, String>> messages) {
		if (messages == null || messages.isEmpty()) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> displayFileMessages(messages));
			return;
		}
		String text = messages.stream().map(m -> m.first().getAbsolutePath() + ": " + m.second())
				.collect(Collectors.joining("\n"));
		JOptionPane.showMessageDialog(null, text, messages.size() > 1 ? "Couldn't open files" : "Couldn't open file",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @return the chosen file, or null when cancelled
	 */
	public static File openFile(Component parent, FileFilter... filters) {
		JFileChooser chooser = createChooser(null, JFileChooser.FILES_ONLY, false, filters);
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * @return the chosen files, or null when cancelled
	 */
	public static List<File> openFiles(Component parent, File preferredDir, FileFilter... filters) {
		JFileChooser chooser = createChooser(preferredDir, JFileChooser.FILES_ONLY, true, filters);
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? Arrays.asList(chooser.getSelectedFiles()) : null;
	}

	/**
	 * @return the chosen directories, or null when cancelled
	 */
	public static List<File> openDirs(Component parent) {
		JFileChooser chooser = createChooser(null, JFileChooser.DIRECTORIES_ONLY, true);
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? Arrays.asList(chooser.getSelectedFiles()) : null;
	}

	/**
	 * Asks where to save, suggesting preferredName. A name typed without extension gets the first
	 * extension of the chosen filter, and an existing file is only returned once the user agrees to
	 * overwrite it.
	 *
	 * @return the file to write, or null when cancelled
	 */
	public static File saveFile(Component parent, String preferredName, FileFilter... filters) {
		JFileChooser chooser = createChooser(null, JFileChooser.FILES_ONLY, false, filters);
		if (preferredName != null) {
			chooser.setSelectedFile(new File(preferredName));
		}
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		FileFilter filter = chooser.getFileFilter();
		if (hasNoExtension(file) && filter instanceof FileNameExtensionFilter) {
			file = new File(file.getPath() + "." + ((FileNameExtensionFilter) filter).getExtensions()[0]);
		}
		if (file.exists() && JOptionPane.showConfirmDialog(parent, "File " + file.getName() + " already exists. Do you want to overwrite it?",
				"Confirm overwrite", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return null;
		}
		return file;
	}

	/**
	 * The given filters come first, the first one selected, and "All files" last.
	 */
	private static JFileChooser createChooser(File dir, int selectionMode, boolean multiple, FileFilter... filters) {
		JFileChooser chooser = new JFileChooser();
		if (dir != null && dir.isDirectory()) {
			chooser.setCurrentDirectory(dir);
		}
		chooser.setFileSelectionMode(selectionMode);
		chooser.setMultiSelectionEnabled(multiple);
		if (filters != null && filters.length > 0) {
			FileFilter all = chooser.getAcceptAllFileFilter();
			chooser.setAcceptAllFileFilterUsed(false);
			for (FileFilter filter : filters) {
				chooser.addChoosableFileFilter(filter);
			}
			chooser.addChoosableFileFilter(all);
			chooser.setFileFilter(filters[0]);
		}
		return chooser;
	}
}
