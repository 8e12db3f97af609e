/*
 * Toggles "--" line comments over every line touched by the caret and mark. It reads each line's
 * tokens from the token provider to decide whether to add or remove comments. The covering text is
 * then rewritten with one of two multiline regexes in a single atomic edit, so one undo reverts
 * it. Lines are always handled whole, whatever columns the selection starts and ends at.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import com.torvirix.filerunner.completion.ITokenProvider;
import com.torvirix.parsql.sql.transform.ISQLToken;
import com.torvirix.parsql.sql.transform.TokenType;
import com.siggemannen.core.Tuple;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RecordableTextAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleLineCommentToggleAction extends RecordableTextAction {
    /**
     * In multiline mode this matches every line, so each one, blank lines included, gains a "--"
     * prefix. For example, "a\n  b\n" becomes "--a\n--  b\n". No extra line appears after a final
     * newline, because ^ does not match at the end of input.
     */
    private final String patternFrom = "(?m)^(.*)$";
    private final String patternTo = "--$1";
    Pattern addComment = Pattern.compile(patternFrom);

    /**
     * Removes only the first "--" that follows leading whitespace, and keeps the indent. For
     * example, "  --x" becomes "  x", and "----x" becomes "--x". Lines without such a prefix are
     * left as they are.
     */
    private final String patternFromRemove = "(?m)^(\\s*)--(.*)$";
    private final String patternToRemove = "$1$2";
    Pattern removeComment = Pattern.compile(patternFromRemove);

    private final ITokenProvider tokenizer;


    private static final Logger LOGGER = LoggerFactory.getLogger(SingleLineCommentToggleAction.class);


    public SingleLineCommentToggleAction(final String text, final Icon icon, final String desc,
            final Integer mnemonic, final KeyStroke accelerator, ITokenProvider tokenizer) {

        super(text, icon, desc, mnemonic, accelerator);
        this.tokenizer = tokenizer;
    }


    @Override
    public void actionPerformedImpl(final ActionEvent e, final RTextArea textArea) {

        if (textArea.isEditable() && textArea.isEnabled()) {
            Tuple<Integer, Integer> dotMark = TextPaneUtil.dotMark(textArea);
            Document doc = textArea.getDocument();
            Element map = doc.getDefaultRootElement();
            int minLineNum = map.getElementIndex(dotMark.first());
            int maxLineNum = map.getElementIndex(dotMark.second());

            boolean addComment = false;
            for (int i = minLineNum; i <= maxLineNum; i++) {
                ISQLToken t = firstRealToken(tokenizer.getTokensOnLine(i));
                if (t == null && i != maxLineNum && (maxLineNum > minLineNum + 1)
                        || t != null && !t.in(TokenType.COMMENT)) {
                    addComment = true;
                    break;
                }
            }

            textArea.beginAtomicEdit();
            int start = map.getElement(minLineNum).getStartOffset();
            // The last line's element ends one past the document length, because of the document's
            // implicit final newline, so it is pulled back to keep getText in range.
            int end = map.getElement(maxLineNum).getEndOffset();
            if (end > doc.getLength()) {
                end--;
            }
            try {
                String docText = doc.getText(start, end - start);
                if (addComment) {
                    textArea.replaceRange(this.addComment.matcher(docText).replaceAll(patternTo), start, end);
                } else {
                    textArea.replaceRange(this.removeComment.matcher(docText).replaceAll(patternToRemove), start, end);
                }

            } catch (BadLocationException e1) {
                LOGGER.error("Error while toggling comments", e1);
            }
            textArea.endAtomicEdit();
        } else {
            UIManager.getLookAndFeel().provideErrorFeedback(textArea);
        }


    }

    /**
     * Skips newline, whitespace and tab tokens, and returns null for an empty or blank line.
     */
    private ISQLToken firstRealToken(List<ISQLToken> tokens) {
        ISQLToken t = null;
        for (ISQLToken token : tokens) {
            if (!token.in(TokenType.NEWLINE, TokenType.WHITESPACE, TokenType.TAB)) {
                t = token;
                break;
            }
        }
        return t;
    }


    @Override
    public String getMacroID() {
        // Identifier under which this action is stored when macros are recorded.
        return "singleLineToggleAction";
    }

}
