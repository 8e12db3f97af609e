/*
 * Composes the status label text from tagged messages, which any thread can add, and the editor
 * caret state pushed through caretStateUpdate. Message changes go through updateStatusBar, which
 * defers rendering to the Swing event thread. A caret update renders at once on the calling
 * thread. Rendering also copies the caret's selection and cursor token into the RunnerModel.
 */
package com.torvirix.filerunner.view;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.core.CaretStateUpdate;
import com.siggemannen.backgroundrunner.AccumulatedBackgroundRunner;
import com.siggemannen.core.Tuple;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

@Singleton
public class StatusUpdater implements CaretStateUpdate.CaretStateUpdateListener, IStatusUpdater
{

    private final RunnerView view;
    private CaretStateUpdate caretState;
    private final RunnerModel model;
    /**
     * One message per source tag, kept in insertion order; putting an existing tag replaces its
     * text but keeps its place. Each value pairs a random id with the text.
     */
    private final Map<String, Tuple<String, String>> messages = new LinkedHashMap<>();


    @Inject
    public StatusUpdater(RunnerView view, RunnerModel model)
    {
        this.view = view;
        this.model = model;
    }

    @Override
    public void caretStateUpdate(CaretStateUpdate state)
    {
        this.caretState = state;

        updateStatusBarInner();
    }

    @Override
    public String addMessage(String message, String sourceTag)
    {
        return addMessage(message, sourceTag, 0);
    }

    @Override
    public synchronized String addMessage(String message, String sourceTag, int autoRemovalTime)
    {
        // A new id on every call lets removeMessageById tell this message apart from a later one
        // that replaced it under the same tag.
        String id = UUID.randomUUID().toString();
        getMessages().put(sourceTag, Tuple.of(id, message));

        updateStatusBar();

        if (autoRemovalTime > 0)
        {
            // Auto-removal goes by tag, so it removes whatever message the tag holds at that time,
            // even one added after this call.
            AccumulatedBackgroundRunner.schedule("remove-" + sourceTag, () -> removeMessage(sourceTag), autoRemovalTime, TimeUnit.MILLISECONDS);
        }

        return id;
    }

    @Override
    public synchronized void removeMessage(String sourceTag)
    {
        getMessages().remove(sourceTag);
        updateStatusBar();
    }

    @Override
    public synchronized void removeMessageById(String id)
    {
        boolean found = false;
        // Finds the first entry whose id matches; a stale id from a replaced message matches
        // nothing and leaves the bar untouched.
        for (String key : getMessages().keySet())
        {
            if (messages.get(key).first().equals(id))
            {
                messages.remove(key);
                found = true;
                break;
            }
        }
        if (found) updateStatusBar();
    }

    private void updateStatusBar()
    {
        SwingUtilities.invokeLater(this::updateStatusBarInner);
    }

    private void updateStatusBarInner()
    {
        StringBuilder sb = new StringBuilder("<html><font style='font-size:10px'>");
        StringBuilder sbToolTip = new StringBuilder("<html><font style='font-size:10px'>");
        // The encoding part is empty until a caret state with tab content has arrived.
        String encoding = caretState != null && caretState.getTabContent() != null ?
                StringUtils.isBlank(caretState.getTabContent().getEncoding(), "UTF-8") : "";

        sb.append(encoding);
        sb.append("&nbsp;|&nbsp;");

        List<String> texts;
        // Copy the texts under the lock so the map is not read while another thread changes it.
        synchronized (this)
        {
            texts = messages.values().stream().map(Tuple::second).collect(Collectors.toList());
        }
        if (texts.size() > 0)
        {
            String join = String.join(", ", texts);
            // Length is measured with each &nbsp; counted as one character. The bar shows at most
            // about 150 characters, while the tooltip keeps every message in full.
            if (join.replace("&nbsp;", " ").length() > 150)
            {
                sb.append(StringUtils.abbreviate(join.replace("&nbsp;", " "), 150));
            }
            else
            {
                sb.append(join);
            }
            sbToolTip.append(String.join("<br>", texts));
            sb.append(" | ");
        }
        if (caretState != null)
        {
            // Without a caret state, the model's selection and token are left unchanged.
            model.getSelectedScript().setValue(caretState.getSelection());
            model.getCursorToken().setValue(caretState.getTokenAtCursor());

            if (sb.length() > 0) sb.append("  ");
            String label = String.format("Line: %d  Column: %d  %s%s | Position: %d | %s",
                    caretState.getLineNumber(),
                    caretState.getColNumber(),
                    caretState.getSelectionLength() > 0 ? "| Selection: " + caretState.getSelectionLength() + " " : "",
                    (caretState.getSelectedLines() > 1 ? "Lines " + caretState.getSelectedLines() : ""),
                    caretState.getCharNumber(),
                    caretState.getNewLineAtLine());
            sb.append(label);
            sbToolTip.append(label);
        }
        sb.append("</font></html>");
        sbToolTip.append("</font></html>");
        // The tooltip lists each message on its own line in full, without the encoding part.
        view.getStatusLabel().setText(sb.toString());
        view.getStatusLabel().setToolTipText(sbToolTip.toString());
    }

    synchronized private Map<String, Tuple<String, String>> getMessages()
    {
        return messages;
    }
}
