/*
 * Editor contract: binds a text area to a tab, releases it, parses it and toggles an init flag.
 * ThreadedValidator treats a null parse result as nothing new.
 */
package com.torvirix.filerunner.sql.edit;

import com.torvirix.filerunner.view.tabs.TabContent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public interface IEditor
{
    void register(RSyntaxTextArea textArea, TabContent tabContent);

    void unregister(RSyntaxTextArea textArea);

    IParseResult parse(RSyntaxTextArea textArea);

    void setOnInit(boolean initing);

}
