package com.torvirix.filerunner.view.rsyntaxtextarea;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaEditorKit.InsertBreakAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enter that breaks the line with the line's own ending (CR, LF or CRLF) instead of always LF, and
 * carries the indentation of the line over when auto indent is on.
 */
public class InsertBreakActionWithNewLines extends InsertBreakAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(InsertBreakActionWithNewLines.class);

	@Override
	protected void handleInsertBreak(RSyntaxTextArea textArea, boolean noSelection) {
		if (textArea instanceof RSQLSyntaxTextArea) {
			((RSQLSyntaxTextArea) textArea).clearColumnSelection();
		}
		TextPaneUtil.fixDotAndMarks(textArea);
		String newLine = TextPaneUtil.getNewLineFromCurrentPosition(textArea);
		if (!noSelection || !textArea.isAutoIndentEnabled()) {
			textArea.replaceSelection(newLine);
			return;
		}
		try {
			RSyntaxDocument doc = (RSyntaxDocument) textArea.getDocument();
			int caret = textArea.getCaretPosition();
			Element root = doc.getDefaultRootElement();
			int lineIndex = root.getElementIndex(caret);
			int lineStart = root.getElement(lineIndex).getStartOffset();
			String before = doc.getText(lineStart, caret - lineStart);
			int ws = 0;
			while (ws < before.length() && (before.charAt(ws) == ' ' || before.charAt(ws) == '\t')) {
				ws++;
			}
			StringBuilder indent = new StringBuilder(before.substring(0, ws));
			if (doc.getShouldIndentNextLine(lineIndex)) {
				indent.append(textArea.getTabsEmulated() ? " ".repeat(textArea.getTabSize()) : "\t");
			}
			TextPaneUtil.TextLineStartEnd line = TextPaneUtil.getStartEndLine(doc, lineIndex);
			boolean onlyWhitespace = ws == before.length() && caret == line.getEnd();
			if (onlyWhitespace && textArea.isClearWhitespaceLinesEnabled() && ws > 0) {
				// a line of nothing but blanks is emptied, its indentation moves to the new line
				textArea.replaceRange(newLine + indent, lineStart, caret);
			} else {
				textArea.replaceSelection(newLine + indent);
			}
		} catch (BadLocationException e) {
			LOGGER.error("Could not insert line break", e);
			textArea.replaceSelection(newLine);
		}
	}
}
