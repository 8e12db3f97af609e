/*
 * Manages text-editor tabs built on a syntax-highlighting text area, keeping two maps keyed by the
 * tab content id: one to the editor and one to the document listener that tracks dirtiness. create
 * fills both maps. replaced, save, open and isDirty look entries up by id, and deleted removes
 * both. open reloads a file into an existing text area and tries to keep the caret on the same
 * logical line. save writes the editor text with an optional byte-order mark, then either marks
 * the tab saved or swaps in a new file-backed TabContent that keeps the same id.
 */
package com.torvirix.filerunner.view.editors;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.core.Encoding;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.view.core.ButtonTabComponent;
import com.torvirix.filerunner.view.core.ComponentUtils;
import com.torvirix.filerunner.view.rsyntaxtextarea.DefaultLineDetectionChangeTracker;
import com.torvirix.filerunner.view.rsyntaxtextarea.ILineDetectionChangeTracker;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;
import com.torvirix.filerunner.view.tabs.ColorLabel;
import com.torvirix.filerunner.view.tabs.IFilePicker;
import com.torvirix.filerunner.view.tabs.ITabEditor;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabContentDocumentListener;
import com.torvirix.filerunner.view.tabs.TextEditor;
import com.torvirix.fileutils.FileWatcherService;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.Tuple;
import com.siggemannen.view.DnDTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;

import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTextEditorHandler implements IEditorHandler<RSyntaxTextArea> {

    private final DnDTabbedPane tab;
    /**
     * Editors by TabContent id; every lookup in this class assumes create has already run for that
     * id.
     */
    private final Map<Integer, ITabEditor> rmap = new HashMap<>();
    private final CardHolder<TabContent> holder;
    /**
     * The listener currently attached to each id's document, replaced whenever the document's
     * baseline text changes.
     */
    private final Map<Integer, TabContentDocumentListener> tabContentDocumentListeners = new HashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTextEditorHandler.class);
    private IFilePicker picker;
    private FileWatcherService service;

    @Inject
    public DefaultTextEditorHandler(@Named("mainTab") DnDTabbedPane tab, CardHolder<TabContent> holder, IFilePicker saver, FileWatcherService service) {
        this.tab = tab;
        this.holder = holder;
        this.picker = saver;
        this.service = service;
    }

    @Override
    public ITabEditor<RSyntaxTextArea> create(TabContent tc) {

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder());

        // Discarding edits right after construction means undo cannot remove the initial content.
        RSyntaxTextArea textArea = new RSQLSyntaxTextArea(tc.getContent(), tc.getContentType());

        textArea.discardAllEdits();

        boolean lateload = false;

        // The listener receives the initial text along with the tab and holder; isDirty later asks
        // this listener.
        TabContentDocumentListener listener = new TabContentDocumentListener(holder, tab, tc, textArea, tc.getContent());

        textArea.getDocument().addDocumentListener(listener);
        textArea.setName(tc.getTitle());
        ComponentUtils.removeTravelsalForComponent(textArea, true);

        RTextScrollPane scrollPane = new RTextScrollPane(textArea);
        ComponentUtils.removeTravelsalForComponent(scrollPane, true);

        scrollPane.setViewportView(textArea);

        scrollPane.setPreferredSize(new Dimension(200, 300));
        TextEditor textEditor = new TextEditor(textArea, panel);
        rmap.put(tc.getId(), textEditor);

        // Stored under the same id as the editor, so replaced and open can detach exactly this
        // listener later.
        tabContentDocumentListeners.put(tc.getId(), listener);
        panel.setLayout(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
        // The scroll pane fills the centre and the error strip runs along the trailing edge of the
        // same text area.
        ErrorStrip errorStrip = new ErrorStrip(textArea);
        panel.add(errorStrip, BorderLayout.LINE_END);
        if (lateload) {
            SwingUtilities.invokeLater(() -> {
                textArea.setText(tc.getContent());
                textArea.discardAllEdits();
                textArea.setEditable(true);
                textArea.requestFocusInWindow();
                textArea.setCaretPosition(0);
            });
        } else {
            // Focus and caret moves are queued on the event thread, so they run after create
            // returns and the caller has placed the panel.
            SwingUtilities.invokeLater(() -> {
                textArea.requestFocusInWindow();
                textArea.setCaretPosition(0);
            });
        }
        return textEditor;
    }

    @Override
    public void replaced(TabContent newElement, TabContent oldElement, int atTabIndex) {
        Integer id = newElement.getId();
        RSyntaxTextArea rSyntaxTextArea = (RSyntaxTextArea) rmap.get(id).getEditorComponent();
        // The old listener is bound to the old TabContent, so it is swapped for one bound to
        // newElement, with the current text as its starting text.
        rSyntaxTextArea.getDocument().removeDocumentListener(tabContentDocumentListeners.get(id));
        TabContentDocumentListener listener = new TabContentDocumentListener(holder, tab, newElement, rSyntaxTextArea, rSyntaxTextArea.getText());
        rSyntaxTextArea.getDocument().addDocumentListener(listener);
        tabContentDocumentListeners.put(id, listener);

        Component comp = tab.getTabComponentAt(atTabIndex);
        // The tab header is rebuilt with the new title padded by non-breaking spaces; its close
        // action removes the tab and switches to the previous one.
        ButtonTabComponent buttonComp = new ButtonTabComponent(tab, new ColorLabel("<html>&nbsp;&nbsp;" + newElement.getTitle() + "&nbsp;&nbsp;"), e -> {
            holder.removeAndChangeToPrevious(e);
        });
        // Copies the old label's background colour so the tab keeps its colour after the rename.
        if (comp instanceof ButtonTabComponent)
            buttonComp.setLabelBackground(((ButtonTabComponent) comp).getLabelBackground());
        tab.setTabComponentAt(atTabIndex, buttonComp);
        if (newElement.isAFile())
            tab.setToolTipTextAt(atTabIndex, newElement.getFileName());
        else
            tab.setToolTipTextAt(atTabIndex, null);
    }

    @Override
    public Optional<File> save(TabContent tc, boolean saveAs, String encoding) throws Exception {
        File file = (saveAs) ? picker.saveAs(tc) : picker.save(tc);
        if (file == null) {
            return Optional.empty();
        } else {
            // The file is registered with the watch service before it is opened for writing.
            service.addFileSuspendWatch(file);
            try (OutputStream out = new FileOutputStream(file)) {
                // The charset is the explicit encoding, else the tab's own, else the platform
                // default; for example, null with a tab encoding of UTF-8 gives UTF-8.
                String charsetName = (encoding != null) ? encoding : (tc.getEncoding() != null) ? tc.getEncoding() : Charset.defaultCharset().name();
                Encoding enc = Encoding.get(charsetName);
                // The byte-order mark is written by hand: two bytes for little- or big-endian,
                // with UTF32 padded to four bytes.
                if (enc != null && enc.getBom() != Encoding.BOM.NONE) {
                    if (enc.getBom() == Encoding.BOM.LE) {
                        out.write(new byte[]{-1, -2});
                        if (enc == Encoding.UTF32) {
                            out.write(new byte[]{0, 0});
                        }
                    } else if (enc.getBom() == Encoding.BOM.BE) {
                        out.write(new byte[]{-2, -1});
                    }
                }
                // UTF16 and UTF32 are encoded with explicit little-endian charsets, which emit no
                // byte-order mark of their own, so only the mark written above appears.
                out.write(rmap.get(tc.getId()).getData().getBytes(enc == Encoding.UTF16 ? "UTF-16LE" : enc == Encoding.UTF32 ? "UTF-32LE" : charsetName));
                // Resaving an existing file only resets the listener's saved state; save-as or a
                // first save replaces the current tab with a file-backed TabContent under the same
                // id.
                if (tc.isAFile() && !saveAs) {
                    tabContentDocumentListeners.get(tc.getId()).saved();
                } else {
                    TabContent newElement = new TabContent(file.getName(), file.getAbsolutePath(), tc.getContent(), charsetName);
                    newElement.assignId(tc.getId());
                    holder.replaceCurrent(newElement);
                }
            }
            return Optional.of(file);
        }
    }

    @Override
    public boolean supports(TabContent tabContent) {
        return true;
    }

    @Override
    public void deleted(TabContent element) {
        try {
            Integer id = element.getId();
            rmap.remove(id);
            tabContentDocumentListeners.remove(id);
        } catch (Exception ex) {
            LOGGER.error("Exception while deleting", ex);
        }
    }

    @Override
    public TabContent open(File file, Optional<TabContent> existingFileContent) throws Exception {
        // The result holds the number of valid chars, the char buffer and the detected encoding
        // name; only the first count chars form the text.
        Tuple<Integer, Tuple<char[], String>> content = FileUtils.fileContents(file);
        String contentValue = new String(content.second().first(), 0, content.first());
        // With an existing tab the file is reloaded into that tab's text area and the same
        // TabContent is returned; otherwise a new TabContent is returned and no editor is created.
        if (existingFileContent.isPresent()) {
            TabContent tab = existingFileContent.get();
            RSyntaxTextArea rx = (RSyntaxTextArea) rmap.get(tab.getId()).getEditorComponent();
            // The old listener is detached before setText, so the reload is not reported through
            // it.
            rx.getDocument().removeDocumentListener(tabContentDocumentListeners.get(tab.getId()));
            int line = rx.getCaretLineNumber();
            int column = rx.getCaretOffsetFromLineStart();
            Tuple<Integer, Integer> position = new Tuple<>(line, column);
            // Position mapping is tried only when the caret is past the first line, the line
            // exists, and the buffer is under 100,000 chars; otherwise, or if the tracker returns
            // null or throws, the old line and column are kept.
            if (line != 0 && line < rx.getLineCount() && content.second().first().length < 100_000) {
                try {
                    ILineDetectionChangeTracker tracker = new DefaultLineDetectionChangeTracker();
                    position = ListUtils.firstNonNullValue(tracker.getPositionAfterChange(rx.getText().toCharArray(), content.second().first(), new Tuple<>(line, column)), position);
                } catch (Exception e){
                    LOGGER.error("Error while detecting changes", e);
                }
            }
            // The atomic edit groups setText and the caret move into a single undoable edit;
            // finally ends it even if caret placement fails.
            rx.beginAtomicEdit();
            rx.setText(contentValue);
            // The new listener starts from the reloaded text, so the freshly loaded file is its
            // starting text.
            TabContentDocumentListener listener = new TabContentDocumentListener(holder, this.tab, tab, rx, contentValue);
            tabContentDocumentListeners.put(tab.getId(), listener);
            rx.getDocument().addDocumentListener(listener);

            try {
                Element element = rx.getDocument().getDefaultRootElement().getElement(position.first());
                if (element != null) {
                    rx.setCaretPosition(element.getStartOffset() + position.second());
                } else {
                    if (position.first() > 0 && rx.getDocument().getLength() > 0) {
                        rx.setCaretPosition(rx.getDocument().getLength() - 1);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Setting caret position failed, position was: {}, exception was: {}", position, e);
                // An offset beyond the document, such as a column longer than the new line, lands
                // here and resets the caret to the start.
                rx.setCaretPosition(0);
            } finally {
                rx.endAtomicEdit();
            }
            return tab;
        }
        return new TabContent(file.getName(), file.getAbsolutePath(), contentValue, content.second().second());
    }

    @Override
    public boolean supports(File file) {
        return true;
    }

    @Override
    public boolean isDirty(TabContent tc) {
        TabContentDocumentListener l = tabContentDocumentListeners.get(tc.getId());
        if (l != null && l.isDirty()) {
            return true;
        } else {
            return false;
        }
    }
}
