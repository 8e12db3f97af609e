/*
 * An immutable snapshot of caret and selection state in a syntax text area, built by
 * getFromTextArea and passed to CaretStateUpdateListener implementations together with the tab it
 * came from. Line and character positions are one-based, the column counts tabs expanded to the
 * area's tab size, and the line ending at the caret becomes a readable label.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.filerunner.view.tabs.TabContent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;

public class CaretStateUpdate {

    private final int lineNumber;
    private final int colNumber;
    private final int selectionLength;
    private final String newLineAtLine;
    private final String selection;
    /**
     * One-based offset of the caret within the whole document.
     */
    private final int charNumber;
    /**
     * Counts the lines from the caret to the mark inclusive, so it is 1 when nothing is selected
     * or the selection stays within one line.
     */
    private final int selectedLines;
    private final String tokenAtCursor;
    private final TabContent tabContent;

    private CaretStateUpdate(int lineNumber, int colNumber, int charNumber, int selectionLength, int selectedLines,
            String newLineAtLine, String selection, String tokenAtCursor, TabContent tc) {
        this.lineNumber = lineNumber;
        this.colNumber = colNumber;
        this.charNumber = charNumber;
        this.selectionLength = selectionLength;
        this.selectedLines = selectedLines;
        this.newLineAtLine = newLineAtLine;
        this.selection = selection;
        this.tokenAtCursor = tokenAtCursor;
        this.tabContent = tc;

    }

    public static CaretStateUpdate getFromTextArea(RSyntaxTextArea ra, TabContent tc) {

        int caretPos = ra.getCaretPosition();
        Document doc = ra.getDocument();
        Element map = doc.getDefaultRootElement();
        int lineNum = map.getElementIndex(caretPos);
        // The mark is the other end of the selection and equals the caret position when nothing is
        // selected.
        int markNum = map.getElementIndex(ra.getCaret().getMark());

        Element line = map.getElement(lineNum);

        int start = line.getStartOffset();

        // Plain offset within the line, kept only if reading the line text below fails.
        int column = caretPos - start + 1;

        String selection = StringUtils.isBlank(ra.getSelectedText(), "");

        try {
            // Text from the line start up to the caret; line break characters are dropped so they
            // add no width.
            String allTheWay = doc.getText(start, caretPos - line.getStartOffset());
            allTheWay = allTheWay.replaceAll("[\r\n]", "");
            int len = 0;

            int tabLength = ra.getTabSize();
            for (int i = 0; i < allTheWay.length(); i++) {
                if (allTheWay.charAt(i) == '\t') {
                    if (tabLength > 0) {
                        // A tab advances to the next multiple of the tab size. With size 4 and the
                        // text "a", tab, "b", the tab moves len from 1 to 4, "b" makes it 5, and a
                        // caret after "b" reports column 6. With a tab size of 0, tabs add no
                        // width.
                        len += tabLength - len % tabLength;
                    }
                    
                } else {
                    len++;
                }
            }
            column = len + 1;
        } catch (BadLocationException e) {

        }
        // Zero when nothing is selected.
        int selLen = Math.abs(ra.getSelectionEnd() - ra.getSelectionStart());
        String newLine = TextPaneUtil.getNewLineFromCurrentPosition(ra);
        String newLineExpanded = getExpandedNewLIne(newLine);

        String tokenAtCursor = calculateTokenAtCursor(ra);
        return new CaretStateUpdate(lineNum + 1, column, caretPos + 1, selLen, Math.abs(lineNum - markNum) + 1,
                newLineExpanded, selection, tokenAtCursor, tc);
    }

    private static String getExpandedNewLIne(String newLine) {
        // Maps the three common line endings to labels; any other string is shown after "Unknown "
        // with its CR and LF characters written as escapes.
        switch (newLine) {
        case "\n":
            return "Linux: \\n";
        case "\r":
            return "Mac: \\r";
        case "\r\n":
            return "Windows \\r\\n";
        }
        return "Unknown " + newLine.replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String calculateTokenAtCursor(RSyntaxTextArea rsta) {
        // Empty string when no token covers the caret offset.
        Token curToken = RSyntaxUtilities.getTokenAtOffset(rsta, rsta.getCaretPosition());
        return curToken == null ? "" : curToken.getLexeme();
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColNumber() {
        return colNumber;
    }

    public int getSelectionLength() {
        return selectionLength;
    }

    public String getNewLineAtLine() {
        return newLineAtLine;
    }

    public String getSelection() {
        return selection;
    }

    public int getCharNumber() {
        return charNumber;
    }

    public int getSelectedLines() {
        return selectedLines;
    }

    public String getTokenAtCursor() {
        return tokenAtCursor;
    }

    public TabContent getTabContent() {
        return tabContent;
    }

    public interface CaretStateUpdateListener {
        public void caretStateUpdate(CaretStateUpdate update);
    }
}
