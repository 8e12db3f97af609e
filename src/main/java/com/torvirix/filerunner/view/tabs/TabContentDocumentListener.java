/*
 * Tracks whether a tab's editor text differs from its last saved state, and marks the tab title
 * with a bold asterisk when it does. Each document change schedules a check on the Swing event
 * queue. The label is repainted only when the dirty flag flips. saved() resets the baseline to the
 * editor's current text.
 */
package com.torvirix.filerunner.view.tabs;

import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.view.core.ButtonTabComponent;
import com.siggemannen.binding.ADocumentAdapter;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class TabContentDocumentListener extends ADocumentAdapter {

    private final TabContent tc;
    private final RSyntaxTextArea rx;
    private int initialContent;
    private Boolean prevDirtyState;
    private int initialLength;
    private final CardHolder<TabContent> holder;
    private final JTabbedPane tab;

    /**
     * True until the first document change and again after saved(); while it is true, isDirty
     * reports clean.
     */
    private boolean inited = true;

    public TabContentDocumentListener(final CardHolder<TabContent> holder, final JTabbedPane tab, final TabContent tc, final RSyntaxTextArea rx, final String content) {
        this.holder = holder;
        this.tab = tab;
        this.rx = rx;
        this.tc = tc;
        this.initialContent = content.hashCode();
        this.initialLength = content.length();
    }

    @Override
    protected void setValueFromDocument(final DocumentEvent e) {
        inited = false;
        final int currentIndex = holder.getIndex(tc);
        // Skips the update when the index is past the last tab.
        if (currentIndex <= tab.getTabCount() - 1) {
            SwingUtilities.invokeLater(() -> updateDirtyState(currentIndex));
        }
    }

    private void updateDirtyState(final int currentIndex) {
        // Only non-file tabs copy the editor text into tc.
        if (!tc.isAFile()) {
            tc.setContent(rx.getText());
        }
        final boolean dirty = isDirty();
        // prevDirtyState is null at the start and after saved(), which forces one label update.
        if (prevDirtyState == null || prevDirtyState != dirty) {
            setLabelState(dirty, currentIndex);
            prevDirtyState = dirty;
        }
    }

    private void setLabelState(final boolean dirty, final int currentIndex) {
        final ButtonTabComponent oldComp = (ButtonTabComponent) tab.getTabComponentAt(currentIndex);
        // Example: title Query1, dirty, gives <html>&nbsp;&nbsp;Query1&nbsp;<b>*</b>&nbsp;&nbsp;.
        oldComp.setText(new StringBuilder("<html>&nbsp;&nbsp;").append(tc.getTitle()).append(dirty ? "&nbsp;<b>*</b>" : "").append("&nbsp;&nbsp;").toString());
    }

    public boolean isDirty() {
        if (inited) {
            return false;
        }
        // The tab is clean only when nothing can be undone and tc's text matches the baseline in
        // both length and hash code.
        if (!rx.canUndo()
                && (initialLength == tc.getContent().length() && initialContent == tc.getContent().hashCode()
        )) {
            return false;
        }
        return true;
    }

    public void saved() {
        final String content = rx.getText();
        initialContent = content.hashCode();
        initialLength = content.length();
        prevDirtyState = null;
        inited = true;
        setLabelState(false, holder.currentIndex());
    }
}
