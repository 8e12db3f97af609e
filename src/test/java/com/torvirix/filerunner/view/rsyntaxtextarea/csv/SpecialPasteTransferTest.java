/*
 * paste imports a tab-separated grid through RTATextTransferHandlerWithNewLines into an area whose
 * lines end in CRLF. The caret sits at the end of the second line. The handler passes the pasted
 * text to the transformer and inserts whatever comes back. RecordingTransformer keeps each text it
 * receives and returns a fixed answer; a null answer means cancel.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;
import com.torvirix.filerunner.view.rsyntaxtextarea.RTATextTransferHandlerWithNewLines;

import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpecialPasteTransferTest {

	/**
	 * A header line and two rows, tab-separated, each ending in CRLF.
	 */
	private static final String GRID = "id\tname\r\n1\tone\r\n2\ttwo\r\n";

	/**
	 * Records what it is asked to transform and answers with a fixed result, or null (cancel).
	 */
	private static class RecordingTransformer extends TextTransformer {
		final List<String> received = new ArrayList<>();
		private final String answer;

		RecordingTransformer(String answer) {
			// Only transform is overridden. The parent gets an empty map and null for its other
			// two arguments.
			super(new HashMap<>(), null, null);
			this.answer = answer;
		}

		@Override
		public String transform(String text, IResultSetTable resultSetTable) {
			received.add(text);
			// A text paste must reach the transformer with no result table.
			assertNull(resultSetTable);
			return answer;
		}
	}

	@BeforeAll
	static void config() {
		ConfigHandler.setConfig(new Config());
	}

	private static String paste(RecordingTransformer transformer) throws Exception {
		String[] result = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			RSQLSyntaxTextArea area = new RSQLSyntaxTextArea("select * from t\r\nwhere id\r\n", "text/tsql");
			// The callback for pasted files does nothing.
			RTATextTransferHandlerWithNewLines handler = new RTATextTransferHandlerWithNewLines(transformer, files -> { });
			area.setTransferHandler(handler);
			// The caret goes after "where id", just before that line's CRLF.
			area.setCaretPosition("select * from t\r\nwhere id".length());
			// importData is called directly, so no clipboard is involved.
			handler.importData(area, new StringSelection(GRID));
			result[0] = area.getText();
		});
		return result[0];
	}

	@Test
	void pastedGridIsTransformedAndGetsTheLineEndingOfTheText() throws Exception {
		RecordingTransformer transformer = new RecordingTransformer(" in (1,\n2)");
		String text = paste(transformer);
		assertEquals(List.of(GRID), transformer.received);
		// The answer contains an LF, and it must be inserted as CRLF to match the text it goes
		// into.
		assertEquals("select * from t\r\nwhere id in (1,\r\n2)\r\n", text);
	}

	@Test
	void cancelledTransformationPastesNothing() throws Exception {
		RecordingTransformer transformer = new RecordingTransformer(null);
		String text = paste(transformer);
		// The transformer is asked exactly once. Its null answer must leave the text unchanged.
		assertEquals(1, transformer.received.size());
		assertEquals("select * from t\r\nwhere id\r\n", text);
	}
}
