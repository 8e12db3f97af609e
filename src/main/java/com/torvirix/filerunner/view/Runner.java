/*
 * Holds the state of one runner session in plain fields, each read and written through a getter
 * and setter pair: the files and servers to run against, a default path, the script-mode flag, the
 * selected script, the tab contents, a cursor token, a current index and the current editor. Each
 * setter stores the reference it is given and each getter returns the field itself.
 */
package com.torvirix.filerunner.view;

import com.torvirix.filerunner.view.database.RunnerServerConfig;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.siggemannen.binding.SoftCopy;

import java.util.ArrayList;
import java.util.List;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

@SoftCopy
public class Runner {

    /**
     * Lists start empty, so a fresh Runner never returns null from these getters unless a setter
     * has stored null.
     */
    private List<FileToRun> filesToRun = new ArrayList<FileToRun>();
    private List<RunnerServerConfig> servers = new ArrayList<RunnerServerConfig>();
    private String defaultPath = "";
    /**
     * A fresh Runner starts in script mode.
     */
    private boolean scriptMode = true;
    private String selectedScript = "";
    private List<TabContent> contents = new ArrayList<TabContent>();
    private String cursorToken = "";
    /**
     * Starts at -1, a value no list position can have.
     */
    private int currentIndex = -1;
    /**
     * Null until setCurrentEditor is called, since it has no initializer.
     */
    private RSyntaxTextArea currentEditor;

    /**
     * Keeps the caller's list itself, so later changes the caller makes to that list are seen
     * through getFilesToRun.
     */
    public void setFilesToRun(List<FileToRun> filesToRun) {
        this.filesToRun = filesToRun;
    }

    public void setServers(List<RunnerServerConfig> servers) {
        this.servers = servers;
    }

    public Runner() {
    }

    public List<FileToRun> getFilesToRun() {
        return filesToRun;
    }

    public List<RunnerServerConfig> getServers() {
        return servers;
    }

    public String getDefaultPath() {
        return defaultPath;
    }

    public void setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    public boolean isScriptMode() {
        return scriptMode;
    }

    public void setScriptMode(boolean scriptMode) {
        this.scriptMode = scriptMode;
    }

    public String getSelectedScript() {
        return selectedScript;
    }

    public void setSelectedScript(String selectedScript) {
        this.selectedScript = selectedScript;
    }

    public List<TabContent> getContents() {
        return contents;
    }

    public void setContents(List<TabContent> contents) {
        this.contents = contents;
    }

    public String getCursorToken() {
        return cursorToken;
    }

    public void setCursorToken(String cursorToken) {
        this.cursorToken = cursorToken;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public RSyntaxTextArea getCurrentEditor() {
        return currentEditor;
    }

    public void setCurrentEditor(RSyntaxTextArea currentArea) {
        this.currentEditor = currentArea;
    }
}
