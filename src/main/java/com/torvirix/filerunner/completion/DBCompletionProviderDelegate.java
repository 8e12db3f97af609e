/*
 * Wraps another CompletionProvider and forwards every call to it except the parameter-list
 * settings. The start character, end character and separator are kept here. They are set by the
 * constructor or setParameterizedCompletionParams and returned by the three getParameterList
 * methods, whatever main reports.
 */
package com.torvirix.filerunner.completion;

import java.awt.Point;
import java.util.List;

import javax.swing.ListCellRenderer;
import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.ParameterChoicesProvider;
import org.fife.ui.autocomplete.ParameterizedCompletion;

public class DBCompletionProviderDelegate implements CompletionProvider {

    /**
     * Character that opens a parameter list, returned by getParameterListStart in place of main's
     * value.
     */
    private char start;
    private char end;
    /**
     * Separator between parameters, returned by getParameterListSeparator.
     */
    private String paramList;

    /**
     * Provider that receives all forwarded calls; it is fixed for the delegate's lifetime.
     */
    private final CompletionProvider main;

    public DBCompletionProviderDelegate(CompletionProvider main, char start, char end, String paramList) {
        this.main = main;
        this.start = start;
        this.end = end;
        this.paramList = paramList;
    }

    /**
     * Does nothing, so the last start, end and separator stay in effect.
     */
    public void clearParameterizedCompletionParams() {
    }

    /**
     * {@inheritDoc}
     */
    public String getAlreadyEnteredText(JTextComponent comp) {
        return main.getAlreadyEnteredText(comp);
    }

    /**
     * {@inheritDoc}
     */
    public List<Completion> getCompletions(JTextComponent comp) {
        // Completions come entirely from main; the delegate adds and filters nothing.
        return main.getCompletions(comp);
    }

    /**
     * {@inheritDoc}
     */
    public List<Completion> getCompletionsAt(JTextComponent comp, Point p) {
        return main.getCompletionsAt(comp, p);
    }

    /**
     * {@inheritDoc}
     */
    public ListCellRenderer getListCellRenderer() {
        return main.getListCellRenderer();
    }

    /**
     * {@inheritDoc}
     */
    public ParameterChoicesProvider getParameterChoicesProvider() {
        return main.getParameterChoicesProvider();
    }

    /**
     * Returns any configured parameterized completions for the input code.
     *
     * @param tc The text component.
     * @return The list of parameterized completions.
     * @see #setParent(CompletionProvider)
     */
    public List<ParameterizedCompletion> getParameterizedCompletions(JTextComponent tc) {
        return main.getParameterizedCompletions(tc);
    }

    /**
     * {@inheritDoc}
     */
    public char getParameterListEnd() {
        return end;
    }

    /**
     * {@inheritDoc}
     */
    public String getParameterListSeparator() {
        return paramList;
    }

    /**
     * {@inheritDoc}
     */
    public char getParameterListStart() {
        return start;
    }

    /**
     * {@inheritDoc}
     */
    public CompletionProvider getParent() {
        return main.getParent();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAutoActivateOkay(JTextComponent tc) {
        return main.isAutoActivateOkay(tc);
    }

    /**
     * {@inheritDoc}
     */
    public void setListCellRenderer(ListCellRenderer lcr) {
        main.setListCellRenderer(lcr);
    }

    /**
     * Replaces only the local settings; main's own parameter settings are left as they were.
     */
    public void setParameterizedCompletionParams(char listStart, String separator, char listEnd) {
        start = listStart;
        end = listEnd;
        paramList = separator;
    }

    /**
     * {@inheritDoc}
     */
    public void setParent(CompletionProvider parent) {
        // The parent is stored on main, so getParent reads back what is set here.
        main.setParent(parent);
    }
}
