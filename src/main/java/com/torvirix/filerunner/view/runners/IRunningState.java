/*
 * Contract for tracking script-run state for each editor tab and for one separate file-run state,
 * for showing or hiding the results view and for exporting results. Extending TabListener lets it
 * react to tabs being activated, added and removed.
 */
package com.torvirix.filerunner.view.runners;

import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabListener;

import java.util.Optional;

import javax.swing.Action;

public interface IRunningState extends TabListener
{
    public Optional<SQLScriptState> getCurrentState();

    public SQLScriptState getCurrentState(TabContent content);

    public void toggleFileScriptButton();

    public Action getViewOutputAction();

    public boolean isRunning(TabContent tabContent);

    public void removedFromResurrection(TabContent tc);

    public boolean isFileViewToggled();

    public SQLScriptState getOrCreateState(TabContent tc);

    public SQLScriptState getOrCreateRunFilesState();

    boolean isToggled();

    void toggle(boolean b);

    void exportData();

    void exportDataWithOptions();

}
