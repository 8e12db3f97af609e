/*
 * typesPerChar tokenises text with TSQLTokenMaker in an RSyntaxDocument, line by line as the
 * editor requests lines, and records a token type for each character. The test compares a
 * statement whose comment, string and bracketed names span lines with the same text where every
 * newline is a space. The two must match character for character apart from the newlines.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Token;
import org.junit.jupiter.api.Test;

class TSQLTokenMakerTest {

	/**
	 * The colour (token type) of every character but the line breaks, line by line as the editor
	 * asks for them.
	 */
	private static int[] typesPerChar(String text) throws BadLocationException {
		// The document is created with no style, then given a TSQLTokenMaker instance directly.
		RSyntaxDocument doc = new RSyntaxDocument(null, SyntaxConstants.SYNTAX_STYLE_NONE);
		doc.setSyntaxStyle(new TSQLTokenMaker());
		doc.insertString(0, text, null);
		int[] types = new int[text.length()];
		int lines = doc.getDefaultRootElement().getElementCount();
		for (int line = 0; line < lines; line++) {
			// The first non-paintable token marks the end of the line's tokens. Each line's tokens
			// are built from the state the previous line ended in.
			for (Token t = doc.getTokenListForLine(line); t != null && t.isPaintable(); t = t.getNextToken()) {
				// Token offsets are document offsets, so they index the array directly. Newline
				// characters get no token and keep 0.
				for (int i = t.getOffset(); i < t.getEndOffset(); i++) {
					types[i] = t.getType();
				}
			}
		}
		return types;
	}

	@Test
	void tokensSpanningLinesAreColouredAsOnOneLine() throws BadLocationException {
		String multiLine = "select /* a /* nested\n still */ in\n comment */ x, 'one\ntwo\nthree' y, [col\numn] z, \"q\nr\" w";
		// Replacing each newline with a space keeps every offset the same, so the two arrays line
		// up index for index.
		int[] expected = typesPerChar(multiLine.replace('\n', ' '));
		int[] actual = typesPerChar(multiLine);
		for (int i = 0; i < multiLine.length(); i++) {
			if (multiLine.charAt(i) == '\n') {
				// Newlines have no type in the multi-line text, so they take the value from the
				// single-line version.
				actual[i] = expected[i];
			}
		}
		assertArrayEquals(expected, actual);
		assertEquals(Token.RESERVED_WORD, actual[0]);
		assertEquals(Token.COMMENT_MULTILINE, actual[multiLine.indexOf("in\n")]);
		// "two" lies on the middle line of a string that spans three lines.
		assertEquals(Token.LITERAL_CHAR, actual[multiLine.indexOf("two")]);
		// The character after the space before "x," is x, which comes after all comments have
		// closed.
		assertEquals(Token.IDENTIFIER, actual[multiLine.indexOf(" x,") + 1]);
	}
}
