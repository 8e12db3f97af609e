/*
 * Exposes each Runner field as a property object obtained by name from the AModel base, plus a
 * FileScriptTableModel built over the files-to-run list property. The model is bound as a
 * singleton, so within one injector everyone who injects it shares these same property instances.
 */
package com.torvirix.filerunner.view;

import com.google.inject.Singleton;
import com.torvirix.filerunner.view.database.RunnerServerConfig;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.IListProperty;
import com.siggemannen.binding.IProperty;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

@Singleton
public class RunnerModel extends AModel<Runner> {

    /**
     * Each string key is spelled exactly like a field of Runner, the type this model is declared
     * over.
     */
    private final IListProperty<FileToRun> filesToRun = this.<FileToRun>getListProperty("filesToRun");
    private final IProperty<String> defaultPath = getProperty("defaultPath");
    /**
     * Field initializers run in declaration order, so filesToRun is already assigned when this
     * line calls getFilesToRun; moving this field above filesToRun would pass null to the table
     * model.
     */
    private final FileScriptTableModel scriptTableModel = new FileScriptTableModel(getFilesToRun());
    private final IProperty<Boolean> scriptMode = getProperty("scriptMode");
    private final IListProperty<TabContent> contents = getListProperty("contents");
    private final IProperty<Integer> currentIndex = getProperty("currentIndex");
    private final IProperty<String> cursorToken = getProperty("cursorToken");
    private final IProperty<String> selectedScript = getProperty("selectedScript");
    private final IProperty<RSyntaxTextArea> currentEditor = getProperty("currentEditor");
    private final IListProperty<RunnerServerConfig> servers = this.<RunnerServerConfig>getListProperty("servers");

    public IListProperty<RunnerServerConfig> getServers() {
        return servers;
    }

    public IProperty<String> getSelectedScript() {
        return selectedScript;
    }

    public IProperty<RSyntaxTextArea> getCurrentEditor() {
        return currentEditor;
    }

    public IProperty<String> getCursorToken() {
        return cursorToken;
    }

    public IProperty<Integer> getCurrentIndex() {
        return currentIndex;
    }

    public IListProperty<TabContent> getContents() {
        return contents;
    }

    public IProperty<Boolean> getScriptMode() {
        return scriptMode;
    }

    /**
     * Always the same table model instance, created once when this model is constructed.
     */
    public FileScriptTableModel getScriptTableModel() {
        return scriptTableModel;
    }

    public IProperty<String> getDefaultPath() {
        return defaultPath;
    }

    public IListProperty<FileToRun> getFilesToRun() {
        return filesToRun;
    }
}
