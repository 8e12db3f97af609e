/*
 * Runs editing actions on an RSQLSyntaxTextArea set up as the editor sets one up, against text
 * that mixes LF and CRLF lines, and checks the resulting text. Two further tests cover zero-width
 * column highlights and an Alt drag. All Swing work runs on the event thread through
 * invokeAndWait.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;

import org.fife.ui.rtextarea.RTextScrollPane;
import org.junit.jupiter.api.Test;

class RSQLSyntaxTextAreaNewLinesTest {

	/** LF, CRLF and LF line endings mixed in one text. */
	private static final String MIXED = "a\nbX\r\nc\n";

	/**
	 * Runs the editor action bound to name, as the key binding does, with the caret at caret.
	 */
	private static String press(String text, int caret, String actionName) throws Exception {
		String[] result = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			RSQLSyntaxTextArea area = new RSQLSyntaxTextArea(text, "text/tsql");
			// The area is placed in an RTextScrollPane before configuration; the pane itself is
			// not used afterwards.
			new RTextScrollPane(area);
			TextPaneUtil.configureSyntaxTextArea(area);
			area.setCaretPosition(caret);
			// The action is fetched from the action map by name and run directly, with the area as
			// the event source.
			area.getActionMap().get(actionName).actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, actionName));
			result[0] = area.getText();
		});
		return result[0];
	}

	@Test
	void enterBreaksACrlfLineWithCrlfAndAnLfLineWithLf() throws Exception {
		// Caret 3 is before X on the CRLF line, so the break inserted there is CRLF. Caret 0 is on
		// the LF line "a", so a lone LF is inserted at the start.
		assertEquals("a\nb\r\nX\r\nc\n", press(MIXED, 3, "insert-break"));
		assertEquals("\na\nbX\r\nc\n", press(MIXED, 0, "insert-break"));
	}

	@Test
	void deleteRemovesACrlfAsOneAndKeepsTheLineEnding() throws Exception {
		// Caret 3 deletes X. At 4 (before CR) and at 5 (between CR and LF), both characters go
		// together and "bX" joins "c".
		assertEquals("a\nb\r\nc\n", press(MIXED, 3, "delete-next"));
		// at the end of the CRLF line, and between its CR and LF, the whole CRLF goes
		assertEquals("a\nbXc\n", press(MIXED, 4, "delete-next"));
		assertEquals("a\nbXc\n", press(MIXED, 5, "delete-next"));
	}

	@Test
	void backspaceRemovesACrlfAsOneAndKeepsTheLineEnding() throws Exception {
		// Caret 4 is after X and removes it. Caret 6 is after the CRLF and removes both
		// characters. Caret 2 is after the first LF and removes that single character.
		assertEquals("a\nb\r\nc\n", press(MIXED, 4, "delete-previous"));
		assertEquals("a\nbXc\n", press(MIXED, 6, "delete-previous"));
		assertEquals("abX\r\nc\n", press(MIXED, 2, "delete-previous"));
	}

	@Test
	void aCaretMoveEndsTheColumnSelection() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			RSQLSyntaxTextArea area = new RSQLSyntaxTextArea("ab\ncd\nef", "text/tsql");
			// a zero-width column after the first letter of each line, as an Alt drag leaves it
			area.setCaretPosition(7);
			Highlighter highlighter = area.getHighlighter();
			for (int offset : new int[] { 1, 4, 7 }) {
				// A zero-width highlight at each of those offsets must be accepted without
				// throwing.
				assertDoesNotThrow(() -> highlighter.addHighlight(offset, offset, new RSQLSyntaxTextArea.ZeroWidthPainter(null)));
			}
			// Typing with the column highlights present inserts X at all three offsets.
			area.replaceSelection("X");
			area.setCaretPosition(area.getDocument().getLength());
			area.replaceSelection("E");
			// After the caret moves, E is inserted only once at the end, so the column selection
			// has ended.
			assertEquals("aXb\ncXd\neXfE", area.getText());
		});
	}

	@Test
	void anAltDragFromRightToLeftOnOneLineSelectsTheDraggedText() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			RSQLSyntaxTextArea area = new RSQLSyntaxTextArea("abcdef", "text/tsql");
			// Giving the area a size lets modelToView2D return positions without a window.
			area.setSize(400, 100);
			try {
				// Offset 5 is between e and f, and offset 1 is between a and b. Dragging from 5
				// leftward to 1 must select the four letters between them.
				Rectangle from = area.modelToView2D(5).getBounds();
				Rectangle to = area.modelToView2D(1).getBounds();
				int y = from.y + from.height / 2;
				int modifiers = InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
				area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, modifiers, from.x, y, 1, false, MouseEvent.BUTTON1));
				area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_DRAGGED, 0, modifiers, to.x, y, 0, false, MouseEvent.BUTTON1));
			} catch (BadLocationException e) {
				throw new AssertionError(e);
			}
			assertEquals("bcde", area.getSelectedText());
		});
	}
}
