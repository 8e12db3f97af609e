/*
 * Static helpers that set up and edit RSyntaxTextArea editors whose lines may end in \r\n, \r or
 * \n. configureSyntaxTextArea is the entry point: it sets editor options, binds keys and replaces
 * stock editing actions and the typed-key default. Its gutter click handler uses
 * getLineNumberList. The line helpers split a line into content and break using the document's
 * root element, and pick which break sequence to insert. replaceColumnSelection turns every
 * highlight into one cursor of a multi-line edit: it rebuilds the covered lines with
 * replaceStringWith or insertTab, writes them back in one atomic edit, then puts back the caret
 * and zero-width highlights.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import com.torvirix.filerunner.core.StringUtils;
import com.siggemannen.core.Tuple;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.Highlighter.Highlight;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StringContent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.IconRowHeader;
import org.fife.ui.rtextarea.LineNumberList;
import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; the two shared actions are created once and put into the action map of
 * every configured text area.
 */
public class TextPaneUtil {

    /**
     * Used where a failure is logged rather than thrown to the caller.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TextPaneUtil.class);

    /**
     * Bound to the release of the Alt key by configureSyntaxTextArea.
     */
    private static final AbstractAction altAction = createAltAction();

    /**
     * Bound to the context-menu key by configureSyntaxTextArea.
     */
    private static final AbstractAction menuKeyAction = createMenuKeyAction();

    /**
     * Appends with an empty attribute set; see the three-argument overload for the added break and
     * undo handling.
     */
    public static void addText(JTextComponent pane, String text) {
        addText(pane, text, new SimpleAttributeSet());
    }

    /**
     * Opens the text area's own popup menu from the keyboard, with its top-left corner just under
     * the caret's on-screen rectangle. If the caret offset cannot be mapped to the view, the menu
     * opens at the component's origin instead. Events from other sources are ignored.
     */
    private static AbstractAction createMenuKeyAction() {
        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // show a popup and position it next to caret
                if ((e.getSource() instanceof RSyntaxTextArea)) {
                    RSyntaxTextArea rx = (RSyntaxTextArea) e.getSource();

                    JPopupMenu popup = rx.getPopupMenu();

                    try {
                        Rectangle bounds = rx.modelToView(rx.getCaretPosition());
                        popup.show(rx, bounds.x, bounds.y + bounds.height);
                    }
                    catch (BadLocationException ex) {
                        popup.show(rx, 0, 0);
                    }
                }
            }
        };
    }

    /**
     * Gives focus back to the text area after Alt is released. The request is queued with
     * invokeLater, so it runs after the current key event has been fully dispatched.
     */
    private static AbstractAction createAltAction() {
        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ((e.getSource() instanceof RTextArea)) {
                    SwingUtilities.invokeLater(() -> {
                        ((RTextArea)e.getSource()).requestFocusInWindow();
                    });
                }
            }
        };
    }

    /**
     * Always appends at the document end and always adds \r\n after the text. For an RTextArea the
     * undo history is then discarded, so the appended text cannot be undone. Any exception is
     * logged and not rethrown.
     */
    public static void addText(JTextComponent pane, String text, AttributeSet set) {
        Document doc = pane.getDocument();
        try {
            doc.insertString(doc.getLength(), text + "\r\n", set);
            if(pane instanceof RTextArea){
                ((RTextArea)pane).discardAllEdits();
            }
        } catch (Exception e) {
            LOGGER.error("error while adding error text", e);
        }
    }

    /**
     * Puts a new StringContent into the private "data" field declared by AbstractDocument, through
     * reflection. Any failure is printed to standard error and swallowed.
     */
    public static void disableUndo(RTextArea area){
        try {
            setValue(AbstractDocument.class, area.getDocument(), "data", new StringContent());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a field declared directly on the object's runtime class, skipping access checks;
     * getDeclaredField does not search superclasses.
     */
    @SuppressWarnings("unchecked")
    private static <E, Y> E getValue(Y object, String value) throws Exception{
        Field field = object.getClass().getDeclaredField(value);
        field.setAccessible(true);
        return (E)field.get(object);
    }

    /**
     * Like getValue but writes; it also finds only fields declared on the runtime class itself.
     */
    private static void setValue(Object object, String value, Object val) throws Exception {
        Field field = object.getClass().getDeclaredField(value);
        field.setAccessible(true);
        field.set(object, val);
    }

    /**
     * Looks the field up on the given class, so a field declared in a superclass of the object's
     * runtime class can be reached, as disableUndo does with AbstractDocument.
     */
    private static void setValue(Class clazz, Object object, String value, Object val) throws Exception {
        Field field = clazz.getDeclaredField(value);
        field.setAccessible(true);
        field.set(object, val);
    }

    // CSOFF
    @SuppressWarnings("serial")
    public static void configureSyntaxTextArea(RSyntaxTextArea rx) {
        // The tab size is fixed at 8 columns; insertTab later reads it back through getTabSize.
        if (rx.getTabSize() != 8) {
            rx.setTabSize(8);
        }
        rx.setAutoIndentEnabled(true);
        rx.setHighlightCurrentLine(false);
        rx.setEOLMarkersVisible(false);
        rx.setShowMatchedBracketPopup(false);
        rx.getSyntaxScheme().setStyle(17, new Style(null));
        // The binding is for the key release (third argument true), so pressing Alt alone and
        // letting go triggers altAction.
        rx.getInputMap(RSyntaxTextArea.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 0, true), "ALTKEY");
        rx.getActionMap().put("ALTKEY", altAction);
        rx.getInputMap(RSyntaxTextArea.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0),
            "showPopupViaKeyboard");
        rx.getActionMap().put("showPopupViaKeyboard", menuKeyAction);
        
        // Precondition: the area must sit in a viewport whose parent is an RTextScrollPane, else
        // this cast throws ClassCastException before any later setting is applied.
        RTextScrollPane rTextScrollPane = (RTextScrollPane)rx.getParent().getParent();
        
        rTextScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        rTextScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Mapping to "none" stops the scrollbar's own bindings from consuming F1 and
        // menu-shortcut+F1.
        rTextScrollPane.getHorizontalScrollBar().getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_F1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");
        rTextScrollPane.getHorizontalScrollBar().getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "none");
        
        // Line numbers are turned on before the gutter is searched, so the LineNumberList can be
        // found below.
        rTextScrollPane.setLineNumbersEnabled(true);
        
        // Select the current line on a double click in the line number gutter
        final LineNumberList lineNumberComp = getLineNumberList(rx);
        if(lineNumberComp != null) {
            lineNumberComp.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() >= 2 && e.getButton() == 1) {
                        // The click point is only checked for mapping to a valid offset; the
                        // selected range is the caret's current line. It runs from the line start
                        // to one before the end offset, which leaves out the final character of
                        // the line's range.
                        int pos = rx.viewToModel(new Point(0, e.getY()));
                        if (pos >= 0) {
                            rx.select(rx.getLineStartOffsetOfCurrentLine(), rx.getLineEndOffsetOfCurrentLine() - 1);
                        }
                    }
                }
            });
        }
        
        // From here on the stock editing actions are swapped for the *WithNewLines variants under
        // the same action-map keys, so the existing key bindings call the replacements.
        rx.getActionMap().put("insert-break", new InsertBreakActionWithNewLines());
        
        rx.getActionMap().put(DefaultEditorKit.endLineAction, new EndLineAction(false));
        rx.getActionMap().put(DefaultEditorKit.selectionEndLineAction, new EndLineAction(true));
        
        rx.getActionMap().put("delete-previous", new DeletePrevCharWithNewLines());
        rx.getActionMap().put("delete-next", new DeleteNextCharWithNewLines());
        
        rx.getActionMap().put(DefaultEditorKit.backwardAction, new NextVisualPositionActionWithNewLines(
            DefaultEditorKit.backwardAction, false, SwingConstants.WEST));
        rx.getActionMap().put(DefaultEditorKit.forwardAction, new NextVisualPositionActionWithNewLines(
            DefaultEditorKit.forwardAction, false, SwingConstants.EAST));
        rx.getActionMap().put(DefaultEditorKit.selectionBackwardAction, new NextVisualPositionActionWithNewLines(
            DefaultEditorKit.selectionBackwardAction, true, SwingConstants.WEST));
        rx.getActionMap().put(DefaultEditorKit.selectionForwardAction, new NextVisualPositionActionWithNewLines(
            DefaultEditorKit.selectionForwardAction, true, SwingConstants.EAST));
        
        rx.getActionMap().put(DefaultEditorKit.selectWordAction, new SelectWordActionWithNewLines());
        
        rx.getActionMap().put(DefaultEditorKit.insertTabAction, new InsertTabActionWithNewLines());
        
        rx.getActionMap().put(DefaultEditorKit.selectionDownAction,
            new NextVisualPositionActionWithNewLines(
               DefaultEditorKit.selectionDownAction, true, SwingConstants.SOUTH));
        
        // Ctrl/Cmd+Shift+U is bound to the upper-case action registered just above.
        rx.getActionMap().put("RTA.UpperCaseAction", new UpperSelectionCaseActionFixed());
        rx.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "RTA.UpperCaseAction");

        rx.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK),"RTA.PrevOccurrenceAction");
        rx.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK),"RTA.NextOccurrenceAction");
        
        // Ctrl+Shift+V is bound to "none", so that combination does nothing in this area.
        rx.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V , InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),"none");
        rx.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_H , InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),"RTA.PasteHistoryAction");
        rx.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z , InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),"RTA.RedoAction");
        
        // The keymap default action handles typed characters that have no binding of their own, so
        // ordinary typing goes through DefaultKeyTypedActionWithNewLines.
        Keymap map = rx.getKeymap();
        Action action = new DefaultKeyTypedActionWithNewLines();
        map.setDefaultAction(action);
            
    }

    /**
     * Returns the first LineNumberList among the gutter's direct children. It returns null when
     * the area has no gutter or the gutter has no such child.
     */
    public static LineNumberList getLineNumberList(RTextArea textarea) {
        Gutter gutter = RSyntaxUtilities.getGutter(textarea);
        if (gutter != null) {
            int count = gutter.getComponentCount();
            for (int i = 0; i < count; i++) {
                Component component = gutter.getComponent(i);
                if (component instanceof LineNumberList) {
                    return (LineNumberList) component;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Same search as getLineNumberList but for IconRowHeader; null when there is no gutter or no
     * match.
     */
    public static IconRowHeader getIconRowHeader(RTextArea textarea) {
        Gutter gutter = RSyntaxUtilities.getGutter(textarea);
        IconRowHeader rowHeader = null;
        Component component = null;
        if (gutter != null) {
            int count = gutter.getComponentCount();
            for (int i = 0; i < count; i++) {
                component = gutter.getComponent(i);
                if (component instanceof IconRowHeader) {
                    rowHeader = (IconRowHeader) component;
                    return rowHeader;
                }
            }
            return rowHeader;
        }
        return rowHeader;
    }
    
    /**
     * Returns false at column 0. Otherwise it returns whether the character at the caret is \r or
     * \n; an out-of-range caret also gives false. For example, with the caret between \r and \n of
     * "ab\r\n" (column 3), the character at the dot is \n, so it returns true. The column-1 and
     * later-column branches run the same test.
     */
    public static boolean isDotInBetweenLineBreak(RTextArea textArea) {
        Caret caret = textArea.getCaret();
        int dot = caret.getDot();

        Document doc = textArea.getDocument();
        if(textArea.getCaretOffsetFromLineStart() == 0) {
            return false;
        } else if(textArea.getCaretOffsetFromLineStart() == 1) {
            try{
                if(!isDotOnNewLine(dot, doc)) {
                    return false;                    
                }
                return true;
            } catch(BadLocationException ex){
                return false;
            }
        } else {
            try{
                // quick fix - hard to move from one position to the next in doc while not on \r
                if(!isDotOnNewLine(dot, doc)) {
                    return false;
                }
                return true;
            } catch(BadLocationException ex) {
                return false;
            }
        }
    }

    /**
     * Reads one character at dot; an offset outside the document counts as not \r instead of
     * throwing.
     */
    public static boolean isDotOnR(int dot, Document doc) {
        try {
            String text = doc.getText(dot, 1);
            return ("\r".equals(text));
        }
        catch (BadLocationException e) {
            return false;
        }
    }

    /**
     * Keeps the caret and the selection's far end from stopping right after a \r. First, if the
     * character before the dot is \r, the dot moves back one: moveDot when there is a selection,
     * so it is kept, and setDot when there is none. Then, if a selection remains and the character
     * before the mark is \r, the selection is rebuilt from min(dot, mark-1) to max(dot, mark-1).
     * Example: mark 7 just after a \r at 6 and dot 2 give a selection 2..6. The rebuild places the
     * mark at the lower end.
     */
    public static void fixDotAndMarks(RTextArea sta) {
        Caret c = sta.getCaret();
        int dot = c.getDot();
        int mark = c.getMark();
        if (dot > 0 && isDotOnR(dot - 1, sta.getDocument())) {
            if (dot != mark) {
                c.moveDot((dot - 1));
            }
            else {
                c.setDot((dot - 1));
            }
        }

        dot = c.getDot();
        mark = c.getMark();
        if (dot != mark && isDotOnR((mark - 1), sta.getDocument())) {
            c.setDot(Math.min(dot, mark - 1));
            c.moveDot(Math.max(dot, mark - 1));
        }
    }

    /**
     * Unlike isDotOnR this throws BadLocationException for an offset outside the document. The
     * DOTALL pattern matches exactly one character that is \r or \n.
     */
    public static boolean isDotOnNewLine(int dot, Document doc) throws BadLocationException {
        String text = doc.getText(dot, 1);
        return (text.matches("(?s)\r|\n"));
    }
    
    /**
     * Keeps the selection painted when the text area loses focus. Each focus change hides the
     * selection and then shows it again, so it always ends visible.
     */
    public static class AlwaysSelectedCaret extends DefaultCaret {
        /**
         * Last focus state seen; it makes the hide/show toggle run only when the state actually
         * changes.
         */
        private boolean isFocused;
        Point lastPoint = new Point(0, 0);
        boolean altDown = false;
        boolean moving = false;
        @Override
        public void setSelectionVisible(boolean hasFocus) {
            if (hasFocus != isFocused) {
                isFocused = hasFocus;
                super.setSelectionVisible(false);
                super.setSelectionVisible(true);
            }
        }
    }
    
    /**
     * Because TextLineStartEnd's end stops before the line break, this returns the line content
     * without its break.
     */
    public static String getTextOnLine(Document doc, TextLineStartEnd textLine) throws BadLocationException {
        return doc.getText(textLine.getStart(), textLine.getEnd() - textLine.getStart());
    }
    
    /**
     * Unlike the overload above, this uses the raw element range, so the result includes the
     * line's break characters. A read failure gives an empty string.
     */
    public static String getTextOnLine(RTextArea sta) {
        int caretPos = sta.getCaretPosition();
        Document doc = sta.getDocument();
        Element root = doc.getDefaultRootElement();
        int lineNum = root.getElementIndex(caretPos);
        Element line = root.getElement(lineNum);
        int start = line.getStartOffset();
        int end = line.getEndOffset();
        
        String txt = "";
        try {
            txt = doc.getText(start, end - start);
        }
        catch (BadLocationException e) {
            txt = "";
        }
        return txt;        
    }
    
    /**
     * Finds the root-element index of the caret's line, then delegates to getStartEndLine.
     */
    public static TextLineStartEnd getStartEndNewline(RTextArea sta) throws BadLocationException {
        int caretPos = sta.getCaretPosition();
        Document doc = sta.getDocument();
        Element root = doc.getDefaultRootElement();
        int lineNum = root.getElementIndex(caretPos);

        return getStartEndLine(doc, lineNum);
    }
    
    /**
     * Same as the caret-based overload but for any document offset.
     */
    public static TextLineStartEnd getStartEndNewline(Document doc, int pos) throws BadLocationException {
        Element root = doc.getDefaultRootElement();
        int lineNum = root.getElementIndex(pos);

        return getStartEndLine(doc, lineNum);
    }

    /**
     * The element's end offset lies just past the break. The last one or two characters are read
     * to decide how many to drop: \r\n drops two, a lone \n or \r drops one, and anything else
     * keeps end - 1. Example: a line "ab\r\n" at offset 0 has end 4; the two chars read are
     * "\r\n", so endBeforeNewLine goes 3 then 2, giving [0,2]. A one-character line reads just
     * that one character.
     */
    public static TextLineStartEnd getStartEndLine(Document doc, int lineNum) throws BadLocationException {
        Element root = doc.getDefaultRootElement();
        Element line = root.getElement(lineNum);
        int start = line.getStartOffset();
        int end = line.getEndOffset();
        int endBeforeNewLine = end - 1;
        String lastChars = doc.getText((end - start > 1 ? end - 2 : end - 1), (end - start > 1 ? 2 : 1));
        if (lastChars.charAt(lastChars.length() - 1) == '\n') {
            // \n - might be \r\n (dos)
            if (lastChars.length() == 2 && lastChars.charAt(lastChars.length() - 2) == '\r') {
                endBeforeNewLine--;
            }
        } else if (lastChars.charAt(lastChars.length() - 1) == '\r') {
            // \r only
            endBeforeNewLine--;            
        }
        return new TextLineStartEnd(start, endBeforeNewLine);
    }

    /**
     * Replaces only the content of the caret's line; the existing break is kept because the range
     * stops before it. A BadLocationException leaves the document unchanged.
     */
    public static void replaceCurrentLine(RTextArea sta, String replaceValue) {
        try {
            TextLineStartEnd startEndNewline = getStartEndNewline(sta);
            sta.replaceRange(replaceValue, startEndNewline.getStart(), startEndNewline.getEnd());
        }
        catch (BadLocationException e) {
            // ignore
        }
    }

    /**
     * Returns the selection as (lower, higher) offsets whatever direction it was made in; without
     * a selection both are the caret position.
     */
    public static Tuple<Integer, Integer> dotMark(RTextArea textArea) {
        Caret caret = textArea.getCaret();
        int minPos = Math.min(caret.getDot(), caret.getMark());
        int maxPos = Math.max(caret.getDot(), caret.getMark());
        return new Tuple<>(minPos, maxPos);
    }

    /**
     * Reads the caret's whole line including its break and lets getNewLineToUse choose the break
     * sequence to insert there.
     */
    public static String getNewLineFromCurrentPosition(RTextArea sta) {
        int caretPos = sta.getCaretPosition();
        Document doc = sta.getDocument();
        Element root = doc.getDefaultRootElement();
        int lineNum = root.getElementIndex(caretPos);
        Element line = root.getElement(lineNum);
        int start = line.getStartOffset();
        int end = line.getEndOffset();
        String txt = "";
        try {
            txt = doc.getText(start, end - start);
        }
        catch (BadLocationException e) {
            txt = "";
        }
        return getNewLineToUse(doc, txt, lineNum);
    }

    /**
     * Picks a line break in this order: the current line's own ending, unless it is the last line;
     * then the previous line's ending; then the document's EndOfLineStringProperty when it is set
     * and not empty; and last the platform line separator. The last line is sent straight to the
     * previous-line step.
     */
    public static String getNewLineToUse(Document doc, String currentLine, int line) {
        String newLine = null;

        Element root = doc.getDefaultRootElement();
        // case not the last line
        if (line != root.getElementCount() - 1) {
            newLine = getNewLineFromString(currentLine);
            if (newLine != null) {
                return newLine;
            }
        }
        // case last line or no newline found - use the previous line
        if (line > 0) {
            Element prevLine = root.getElement(line - 1);
            int start = prevLine.getStartOffset();
            int end = prevLine.getEndOffset();
            try {
                String prev = doc.getText(start, end - start);
                newLine = getNewLineFromString(prev);
                if (newLine != null) {
                    return newLine;
                }
            }
            catch (BadLocationException e) {
                LOGGER.error("Error while getting newline text", e);
            }
        }
        // fall back 1
        newLine = (String) doc.getProperty(DefaultEditorKit.EndOfLineStringProperty);
        if (newLine != null && newLine.length() != 0) {
            return newLine;
        }
        // fall back 2
        return System.lineSeparator();
    }

    /**
     * Returns the trailing break of a string: two characters when the last two are both \r or \n,
     * one when only the last is, and null when the last is neither. Example: "ab\r\n" gives
     * "\r\n", "ab\n" gives "\n", "ab" gives null. An empty string also gives null.
     */
    public static String getNewLineFromString(String currentLine) {
        if (currentLine.length() > 0) {
            String last = currentLine.substring(currentLine.length() - 1);
            if (!last.matches("(?s)\r|\n")) {
                return null;
            }
            // 2 character
            if (currentLine.length() > 1) {
                String nextToLast = currentLine.substring(currentLine.length() - 2, currentLine.length() - 2 + 1);
                if (nextToLast.matches("(?s)\r|\n")) {
                    return nextToLast + last;
                }
                // else
                return last;
            }
        }
        return null;
    }

    /**
     * The null deleteForward means the fixed replacement is inserted at every selection.
     */
    public static void replaceColumnSelection(RSQLSyntaxTextArea textArea, String replace) {
        replaceColumnSelection(textArea, (selection) -> replace, null);
    }

    public static void replaceColumnSelection(RSQLSyntaxTextArea textArea, String replace, Boolean deleteForward) {
        replaceColumnSelection(textArea, (selection) -> replace, deleteForward);
    }
    
    /**
     * Swallows any read failure and returns null, so callers must accept null text.
     */
    private static String getRange(Document doc, int start, int end) {
        try {
            return doc.getText(start, end - start);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Passes TRUE for deleteForward, so replaceStringWith drops the replacement text and empty
     * selections delete the character after them.
     */
    public static void replaceColumnSelectionWithColumnSelection(RSQLSyntaxTextArea textArea, Function<String, String> replace) {
        replaceColumnSelection(textArea, replace, true);
    }

    /**
     * Replaces every highlighted column selection. A null deleteForward inserts the replacement,
     * TRUE deletes forward and FALSE deletes backward when a selection is empty.
     * @param textArea
     * @param replace
     * @param deleteForward
     */
    public static void replaceColumnSelection(RSQLSyntaxTextArea textArea, Function<String, String> replace, Boolean deleteForward) {
        // Each highlight is treated as one cursor or column slice. All lines from the first
        // highlight's line to the last are rebuilt into sb and written back in a single atomic
        // edit, so one undo reverts them all. offsets and lengths remember each highlight's old
        // range and new text length for placing the caret afterwards. shifts holds extra
        // per-highlight corrections needed after tab insertion.
        final Document doc = textArea.getDocument();
        final Element defaultRootElement = doc.getDefaultRootElement();
        final StringBuilder sb = new StringBuilder();
        final Highlighter highlighter = textArea.getHighlighter();
        Highlight[] selections = highlighter.getHighlights();
        List<Tuple<Integer,Integer>> offsets = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        int [] shifts = new int[selections.length];
        Element firstL = null, lastL = null;
        int caretLine = -1;
        int highlightIndex = -1;
        // With no highlights, a zero-width one is added at the caret so the caret alone acts as a
        // single cursor.
        if (selections.length == 0) {
            try {
                highlighter.addHighlight(textArea.getCaretPosition(), textArea.getCaretPosition(), null);
                selections = highlighter.getHighlights();
            }
            catch (Exception ex) {
                return;
            }
        }
        
        // single line replace
        if (selections.length == 1) {
            String text = getRange(doc, selections[0].getStartOffset(), selections[0].getEndOffset());
            textArea.replaceRange(replace.apply(text), selections[0].getStartOffset(), selections[0].getEndOffset());
            textArea.getHighlighter().removeAllHighlights();
            return;
        }
        
        try {
            for (Highlight highlight : selections) {
                highlightIndex++;
                offsets.add(Tuple.of(highlight.getStartOffset(), highlight.getEndOffset()));
                // caretLine becomes the index of the first highlight whose range, widened by one
                // at the end, contains the caret. That index later receives the caret.
                if (caretLine == -1 && textArea.getCaretPosition() >= highlight.getStartOffset() && textArea.getCaretPosition() <= highlight.getEndOffset() + 1) {
                    caretLine = highlightIndex;
                }

                Element l2 = defaultRootElement.getElement(defaultRootElement.getElementIndex(highlight.getStartOffset()));
                // Adjacent lines share a boundary offset, so nothing lies between them. Otherwise
                // the text between the previous highlighted line and this one is copied through
                // unchanged.
                boolean sameLine = lastL != null && l2.getStartOffset() == lastL.getEndOffset();

                // append the text between the previous line and this one
                if (lastL != null && !sameLine) {
                    try {
                        sb.append(doc.getText(lastL.getEndOffset(), l2.getStartOffset() - lastL.getEndOffset()));
                    }
                    catch (Exception ex) {
                        LOGGER.error(
                            "Append failed: line content: \"{}\", count: {} l2: {} - {}, rowElement: {} - {}",
                            doc.getText(l2.getStartOffset(), l2.getEndOffset() - l2.getStartOffset()),
                            selections.length,
                            lastL.getStartOffset(),
                            lastL.getEndOffset(),
                            l2.getStartOffset(),
                            l2.getEndOffset());
                        throw ex;
                    }
                }

                lastL = l2;
                if (firstL == null) {
                    firstL = l2;
                }
                
                // The whole line's text including its break. It is shortened by one when the
                // element's end offset reaches the document length, so the read stays inside the
                // document.
                String selection = doc.getText(l2.getStartOffset(), (l2.getEndOffset() >= doc.getLength() ?
                    l2.getEndOffset() - 1 : l2.getEndOffset()) - l2.getStartOffset());
                
                String rangeText = getRange(doc, highlight.getStartOffset(), highlight.getEndOffset() >= doc.getLength() ? 
                    highlight.getEndOffset() - 1 : highlight.getEndOffset());
                final String replaced = replace.apply(rangeText);
                lengths.add(replaced.length());
                // A tab replacement is aligned to tab stops by insertTab, which may also change
                // whitespace before the cursor. The resulting change in line length, beyond the
                // one character counted in lengths, goes into shifts.
                if ("\t".equals(replaced)) {
                    String tab = insertTab(sb, selection, highlight.getStartOffset() - l2.getStartOffset(), highlight.getEndOffset() - l2.getStartOffset(), textArea.getTabSize());
                    shifts[highlightIndex] = -1 + tab.length() - (selection.length() - (highlight.getEndOffset() - highlight.getStartOffset()));
                } else {
                    replaceStringWith(sb, selection, replaced, highlight.getStartOffset() - l2.getStartOffset(), highlight.getEndOffset() - l2.getStartOffset(), deleteForward);
                }
            }

            // The rebuilt block replaces exactly the span from the first line's start to the last
            // line's end, with the same one-character trim at the document end as above.
            if (doc instanceof AbstractDocument) {
                textArea.beginAtomicEdit();
                ((AbstractDocument) doc).replace(
                    firstL.getStartOffset(), lastL.getEndOffset() >= doc.getLength() ? lastL.getEndOffset() - 1 - firstL.getStartOffset() : lastL.getEndOffset() - firstL.getStartOffset(), 
                        sb.toString(), null);
                textArea.endAtomicEdit();
            }
            else {
                textArea.beginAtomicEdit();
                doc.remove(firstL.getStartOffset(), lastL.getEndOffset() >= doc.getLength() ? lastL.getEndOffset() - 1 - firstL.getStartOffset() : lastL.getEndOffset() - firstL.getStartOffset());
                doc.insertString(firstL.getStartOffset(), sb.toString(), null);
                textArea.endAtomicEdit();
            }

            // Old highlights are cleared before new zero-width ones are placed at the shifted
            // positions.
            highlighter.removeAllHighlights();

            final int percent0 = 0, percent100 = 1;
            // Two passes over the same positions: pass 0 only moves the caret to the highlight in
            // caretLine, and pass 1 adds a zero-width highlight for every other entry. compound is
            // the total length change made by earlier highlights. For insertion it gains new
            // length minus old length. For deletion it loses the old width, or 1 for an empty
            // range. Example: inserting "x" at empty highlights 3 and 13 gives 3+1+0=4, then
            // 13+1+1=15. Deleting backward starts compound at -1 and gives 2, then 11.
            for (int j = 0; j <= 1; j++) {
                int compound = 0;
                if (Boolean.FALSE.equals(deleteForward)) {
                    compound = -1;
                }
                
                int aggOffset = 0;
                
                // Tab example with tab size 4: "  x" with a cursor at 2 becomes "\tx". The shift
                // is -1+2-(3-0) = -2, so the position is 2+1+0-2 = 1, just after the tab. The
                // lines below then move by 1-2 = -1.
                for (int q = 0; q < offsets.size(); q++) {
                    Tuple<Integer, Integer> offsetPair = offsets.get(q);
                    int len = lengths.get(q);
                    aggOffset += shifts[q];
                    // move to next added portion
                    int position = offsetPair.first() + len + compound + aggOffset;
                    // Clamped to the document end so that setCaretPosition and addHighlight stay in
                    // range.
                    if (position > textArea.getDocument().getLength()) {
                        position = textArea.getDocument().getLength();
                    }

                    // always position highlight - because can be on the caret
                    if (j == percent0 && caretLine == q) {
                        textArea.setCaretPosition(position);
                    }
                    else if (j == percent100) {
                        // zero length could be removed - mark caret pos anyway
                        highlighter.addHighlight(position, position, new RSQLSyntaxTextArea.ZeroWidthPainter(null));
                    }

                    if (deleteForward == null) {
                        compound += len - (offsetPair.second() - offsetPair.first());
                    }
                    else {
                        compound += (offsetPair.second() - offsetPair.first()) == 0 ? -1 : -(offsetPair.second() - offsetPair.first());
                    }
                }
            }
            textArea.repaint();
        }
        catch (BadLocationException e) {
            LOGGER.error("Error replacing", e);
        }
    }
    
    // moving inside a line
    static String insertTab(StringBuilder sbResult, String lineText, int posFrom, int posTo, int tabSize) {
        StringBuilder sbTemp = new StringBuilder();
        int cursor = 0;
        int pos = 0;
        int lineLength = lineText.length();
        int codePoint = 0;
        String ch = "";
        // Approximates the visual column within the current tab stop. A tab rounds it up to the
        // next multiple of tabSize, a space adds one, and any other character adds one and reduces
        // it modulo tabSize.
        int buffer = 0; // number of space characters
        StringBuilder sbBuffer = new StringBuilder(); // pending tab and space characters
        // if found tab or space - wait until next char is found
        
        
        int state = 0;
        // The line-end test runs first in every pass, so at the end of the line state 666 wins
        // even if posFrom is reached at the same time.
        loop: while (true) {
            if (cursor == lineLength) {
                state = 666;
            }
            // state 0 - starting one character before could potentially fill buffer - check
            if (state == 0 && pos == posFrom) {
                // there are 5 characters in the buffer (for example) - those not replaceable - fill remaining buffer with
                // tabs
                // if it overflows - cannot do much about it
                // otherwise replace with tab?
                int numberOfTabsInFrontOfPos5 = (int)Math.ceil(buffer / (tabSize + 0.0));
                sbTemp.append(StringUtils.repeat("\t", numberOfTabsInFrontOfPos5));
                if (buffer % tabSize == 0) {
                    // in the middle of the previous tab
                    sbTemp.append("\t");
                }
                state = 700; // fill
            }
            
            if (state == 0) {
                codePoint = Character.codePointAt(lineText, cursor);
                ch = new String(Character.toChars(codePoint));
                state = 1;
            }
            
            if (state == 1) {
                if ("\t".equals(ch)) {
                    buffer = (buffer - (buffer % tabSize)) + tabSize;
                    sbBuffer.append(ch);
                    pos++;
                }
                else if (" ".equals(ch)) {
                    buffer++;
                    sbBuffer.append(ch);
                    pos++;
                } else {
                    // another character
                    buffer++;
                    buffer = buffer % tabSize;
                    sbTemp.append(sbBuffer);
                    sbBuffer.setLength(0);
                    sbTemp.append(ch);
                    pos += charCount(codePoint);
                }
                cursor += Character.charCount(codePoint);
                state = 0;
            } else if (state == 666) {
                sbTemp.append(sbBuffer);
                if (pos <= posTo) {
                    // edge case?
                    sbTemp.append("\t");
                }
                break loop;
            } else if (state == 700) {
                // Characters between posFrom and posTo are read and not copied, so a non-empty
                // selection is replaced by the tabs.
                if (pos == posTo) {
                    state = 750;
                } else {
                    codePoint = Character.codePointAt(lineText, cursor);
                    ch = new String(Character.toChars(codePoint));
                    cursor += Character.charCount(codePoint);
                    pos += charCount(codePoint);
                }
            } else if (state == 750) {
                sbTemp.append(lineText.substring(cursor));
                break loop;
            }
        }
        
        sbResult.append(sbTemp);
        return sbTemp.toString();
    }
    
    static int charCount(int codepoint) {
        if (codepoint <= 0x100) {
            return 1; 
        } else {
            return 1;
        }
    }
    
    // replace selection with replace AND append remaining
    public static void replaceStringWith(StringBuilder sb, String replace, String replaceWith, int posFrom, int posTo, Boolean deleteForward) {
        int index = 0;
        boolean newLines = false;
        
        // just for replace - delete forward
        if (deleteForward != null) {
            replaceWith = "";
        }
        
        // A backward delete with an empty range at column 0 copies the line unchanged and returns.
        if (posTo == 0 && deleteForward != null && !deleteForward) {
            // could be delete previous - could not delete zero length selection
            // if delete previous - the word was shifted to the previous line - this is a delete next operation!
            sb.append(replace);
            return;
        }

        char[] replaceChars = replace.toCharArray();
        
        if (Boolean.TRUE.equals(deleteForward) && posFrom == posTo) {
            // delete in place, [][] -> skip first; only ok if not selection (posFrom != posTo)
            posTo++;
        }
        
        if (Boolean.FALSE.equals(deleteForward) && posFrom == posTo) {
            // delete previous
            posFrom--;
        }
        
        while (index < replaceChars.length) {
            int codePoint = Character.codePointAt(replaceChars, index);
            char[] codeChars = Character.toChars(codePoint);
            if (codeChars[0] != '\n' && codeChars[0] != '\r') {
                if (index < posFrom) {
                    // fill left
                    sb.append(codeChars);
                }
                if (index == posFrom) {
                    // fill middle
                    sb.append(replaceWith);
                }
                if (index >= posTo) {
                    // fill right
                    sb.append(codeChars);
                }
                index += Character.charCount(codePoint);
                continue;
            } else {
                // fill, on first - add letters?
                if (!newLines && index <= posFrom) {
                    if (deleteForward == null) {
                        sb.append(replaceWith);
                    }
                    newLines = true;
                }
                sb.append(codeChars);
                index += Character.charCount(codePoint);
                continue;
            }
        }
        // A line with no break and a cursor at or past its end gets the replacement appended, e.g.
        // "ab" at 2 gives "abX".
        if (!newLines && posFrom >= replaceChars.length) {
            sb.append(replaceWith);
        }
    }
    
    /**
     * Immutable pair of a line's start offset and the offset where its content ends, which is
     * where its break begins. Built by getStartEndLine and consumed by getTextOnLine and
     * replaceCurrentLine.
     */
    public static class TextLineStartEnd {

        private final int start;
        private final int end;
        
        /**
         * End index is one before new line
         * @param start
         * @param end
         */
        public TextLineStartEnd(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("[").append(start).append(",").append(end).append("]").toString();
        }
    }
}
