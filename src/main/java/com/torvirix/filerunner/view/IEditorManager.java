/*
 * Defines the tab editor layer used by the rest of the view: the current tab and its text, opening
 * and creating tabs, the one-time configure at startup, settings saving, tab styling and listener
 * registration.
 */
package com.torvirix.filerunner.view;

import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabContentEditorListener;
import com.torvirix.filerunner.view.tabs.TabListener;
import com.siggemannen.core.Tuple;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public interface IEditorManager {
    public RSyntaxTextArea getCurrentTab();

    String getCurrentText();

    TabContent currentTab();

    TabContent newFile(String title, String content, Map<String, Object> contextValue);

    /**
     * EditorManager returns an empty list when it queues the files before configure, so callers
     * get nothing back for those files.
     */
    List<Tuple<File, String>> openFiles(List<File> files);

    void saveSettings();

    List<TabContent> getDirtyTabContents();

    void setRunning(TabContent tabContent, boolean running);

    void setTabColor(TabContent tabContent, Color color);

    /**
     * doAfterAdding receives the step that selects the startup tab, and the caller chooses when
     * that step runs.
     */
    List<Tuple<File, String>> configure(Consumer<Runnable> doAfterAdding);

    void addTabListener(TabListener tb);

    void addContentEditorListener(TabContentEditorListener tl);

    RSyntaxTextArea getAreaForContent(TabContent tc);
    JPanel getContentPanelForContent(TabContent tc);
    TabContent newFile(String title, String content, String contentType);
    JTabbedPane getTab();
}
