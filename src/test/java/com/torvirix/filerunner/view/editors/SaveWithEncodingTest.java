/*
 * Saves a one-line editor tab through DefaultTextEditorHandler in a chosen encoding and checks the
 * bytes written to disk. The saveAs helper wires the handler to a file picker that always returns
 * one temp file and a file-watcher stub that does nothing. It opens the tab on the event thread,
 * calls save with the encoding, and reads the file back. One test checks the byte order marks of
 * UTF-16 and UTF-32; the other re-reads a save in every offered encoding through FileUtils.
 */
package com.torvirix.filerunner.view.editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.core.Encoding;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.view.core.ButtonTabComponent;
import com.torvirix.filerunner.view.tabs.IFilePicker;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.fileutils.FileWatcherListener;
import com.torvirix.fileutils.FileWatcherService;
import com.siggemannen.view.DnDTabbedPane;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File › Save with encoding: the byte order mark and the text after it use the same byte order.
 */
class SaveWithEncodingTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * The file name contains the encoding, so each save in a loop writes its own file.
	 */
	private byte[] saveAs(String encoding) throws Exception {
		File file = dir.resolve(encoding + ".sql").toFile();
		IFilePicker picker = new IFilePicker() {
			@Override
			public File save(TabContent tc) {
				return file;
			}

			@Override
			public File saveAs(TabContent tc) {
				return file;
			}
		};
		FileWatcherService service = new FileWatcherService() {
			public void addFileChangeListener(FileWatcherListener listener) {}
			public void addFileToWatch(File f) {}
			public void removeFileToWatch(File f) {}
			public void addFileSuspendWatch(File f) {}
			public void removeFileSuspendWatch(File f) {}
		};
		DnDTabbedPane pane = new DnDTabbedPane();
		CardHolder<TabContent> holder = new CardHolder<>();
		DefaultTextEditorHandler handler = new DefaultTextEditorHandler(pane, holder, picker, service);
		// The tab starts as UTF-8; the save below chooses the encoding that is actually written.
		TabContent tc = new TabContent(file.getName(), file.getAbsolutePath(), "select 1;", "UTF-8");
		tc.assignId(1);
		holder.add(tc);
		// The tab and its ButtonTabComponent are built on the event thread before the handler
		// saves.
		SwingUtilities.invokeAndWait(() -> {
			pane.addTab(tc.getTitle(), handler.create(tc).getMainComponent());
			pane.setTabComponentAt(0, new ButtonTabComponent(pane, new JLabel(tc.getTitle()), i -> {}));
		});
		// save is called from the test thread, after the tab exists.
		handler.save(tc, false, encoding);
		return Files.readAllBytes(file.toPath());
	}

	@Test
	void utf16AndUtf32AreLittleEndianAfterTheirMark() throws Exception {
		byte[] utf16 = saveAs("UTF-16");
		// FF FE is the UTF-16 little-endian byte order mark, so the text after it must decode as
		// UTF-16LE.
		assertArrayEquals(new byte[] { -1, -2 }, Arrays.copyOf(utf16, 2));
		assertEquals("select 1;", new String(utf16, 2, utf16.length - 2, Charset.forName("UTF-16LE")));

		byte[] utf32 = saveAs("UTF-32");
		// FF FE 00 00 is the UTF-32 little-endian mark, four bytes long, so the text starts at
		// offset 4.
		assertArrayEquals(new byte[] { -1, -2, 0, 0 }, Arrays.copyOf(utf32, 4));
		assertEquals("select 1;", new String(utf32, 4, utf32.length - 4, Charset.forName("UTF-32LE")));
	}

	@Test
	void savedInEachOfferedEncodingOpensAgainWithTheSameText() throws Exception {
		for (Encoding encoding : Encoding.values()) {
			// AUTO_DETECT is skipped because it is a reading choice, not an encoding to save in.
			if (encoding != Encoding.AUTO_DETECT) {
				saveAs(encoding.getEncoding());
				// first() of the read result is the text; the encoding name is the failure
				// message.
				assertEquals("select 1;", FileUtils.fileContent(dir.resolve(encoding.getEncoding() + ".sql").toFile()).first(), encoding.getEncoding());
			}
		}
	}
}
