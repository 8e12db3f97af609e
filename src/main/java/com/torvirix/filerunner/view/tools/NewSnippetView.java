package com.torvirix.filerunner.view.tools;

import com.torvirix.filerunner.core.DocumentListenerAdapter;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.HintTextField;
import com.torvirix.filerunner.view.core.OKCancelPanel;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;
import com.siggemannen.binding.AView;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * The "Save snippet" dialog (Tools › Save snippet...): a name and the snippet text, which starts
 * as the given text and can be edited.
 */
public class NewSnippetView extends AView {

    HintTextField titleField;
    RSQLSyntaxTextArea snippetText;

    public NewSnippetView() {
        titleField = new HintTextField("Name of the snippet");
        snippetText = new RSQLSyntaxTextArea();
        snippetText.setRows(12);
        snippetText.setColumns(60);
        setLayout(new BorderLayout(0, 4));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        add(titleField, BorderLayout.PAGE_START);
        add(new RTextScrollPane(snippetText), BorderLayout.CENTER);
    }

    /**
     * Shows the modal dialog. Returns the new snippet, kept out of the Tools menu, or null when
     * the dialog is cancelled. OK is enabled once the snippet has a name.
     */
    public SQLTool addSnippet(JFrame parent, String initialText) {
        snippetText.setText(initialText);
        snippetText.setCaretPosition(0);
        DialogView jd = new DialogView(parent, "Save snippet", true);
        OKCancelPanel buttons = jd.setContent(this, true);
        buttons.getOkButton().setEnabled(false);
        titleField.getDocument().addDocumentListener(new DocumentListenerAdapter(
                () -> buttons.getOkButton().setEnabled(!titleField.getText().trim().isEmpty())));
        jd.getRootPane().setDefaultButton(buttons.getOkButton());
        jd.centerOnCorrectScreen(parent);
        jd.setVisible(true);
        if (jd.getReturnStatus() != 1)
            return null;
        SQLTool snippet = new SQLTool();
        snippet.setTitle(titleField.getText().trim());
        snippet.setCommand(snippetText.getText());
        snippet.setShowInMenu(false);
        return snippet;
    }
}
