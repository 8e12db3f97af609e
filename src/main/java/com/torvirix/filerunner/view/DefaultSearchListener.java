/*
 * Each request acts on whichever tab is current when it arrives; with no tab open it is dropped
 * and nothing is reported. The engine's SearchResult becomes one status text through message(),
 * and only misses of FIND and REPLACE also give the look-and-feel's error feedback.
 */
package com.torvirix.filerunner.view;

import javax.swing.UIManager;

import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

/**
 * Runs the find and replace dialogs' requests (find, replace, replace all, mark all) on the editor
 * of the current tab and reports the outcome in the status bar under messageTag.
 */
public class DefaultSearchListener implements SearchListener {

    private final IEditorManager manager;
    private final IStatusUpdater updater;
    private final String messageTag;

    /**
     * messageTag goes with every status message this listener posts.
     */
    public DefaultSearchListener(final IEditorManager manager, final IStatusUpdater updater, final String messageTag) {
        this.manager = manager;
        this.updater = updater;
        this.messageTag = messageTag;
    }

    @Override
    public void searchEvent(final SearchEvent e) {
        final RSyntaxTextArea textArea = manager.getCurrentTab();
        if (textArea == null) {
            return;
        }
        final SearchContext context = e.getSearchContext();
        final SearchResult result;
        switch (e.getType()) {
            case FIND:
                result = SearchEngine.find(textArea, context);
                // REPLACE_ALL and MARK_ALL never signal feedback; a zero count shows only in the
                // message.
                if (!result.wasFound()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea);
                }
                break;
            case REPLACE:
                result = SearchEngine.replace(textArea, context);
                if (!result.wasFound()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea);
                }
                break;
            case REPLACE_ALL:
                result = SearchEngine.replaceAll(textArea, context);
                break;
            case MARK_ALL:
            // Any other event type falls to mark-all, so result is always assigned before the
            // message is built.
            default:
                result = SearchEngine.markAll(textArea, context);
                break;
        }
        // For MARK_ALL with nothing marked this posts an empty message.
        updater.addMessage(message(e.getType(), result), messageTag);
    }

    private static String message(final SearchEvent.Type type, final SearchResult result) {
        if (type == SearchEvent.Type.REPLACE_ALL) {
            // A count of 1 gives "1 occurrence replaced", a count of 3 gives "3 occurrences
            // replaced".
            return result.getCount() + " occurrence" + (result.getCount() == 1 ? "" : "s") + " replaced";
        }
        if (type == SearchEvent.Type.MARK_ALL) {
            return result.getMarkedCount() > 0 ? "Occurrences marked: " + result.getMarkedCount() : "";
        }
        // FIND and REPLACE share this path.
        if (!result.wasFound()) {
            return "Text not found";
        }
        final StringBuilder sb = new StringBuilder("Text found");
        if (result.isWrapped()) {
            sb.append(", search wrapped");
        }
        // A wrapped find with 4 marked, for example, gives "Text found, search wrapped;
        // occurrences marked: 4".
        if (result.getMarkedCount() > 0) {
            sb.append("; occurrences marked: ").append(result.getMarkedCount());
        }
        return sb.toString();
    }

    /**
     * The dialogs take this as their search text when they open.
     */
    @Override
    public String getSelectedText() {
        final RSyntaxTextArea textArea = manager.getCurrentTab();
        // Null without a current tab, else the editor's selection, which is null when nothing is
        // selected.
        return textArea == null ? null : textArea.getSelectedText();
    }
}
