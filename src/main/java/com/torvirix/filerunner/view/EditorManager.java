/*
 * Wires each editor area that TabManager creates into completion, validation, key bindings and
 * cleanup, and tracks which area is active. TabManager calls editorAdded, newActive and
 * editorRemoved on this listener. newActive moves the caret and document listeners to the active
 * area, so typing there, as well as tab additions and removals, schedules a settings save through
 * saveSettingsInternal. configure must run once at startup: until it finishes, openFiles only
 * queues files, and while it restores tabs suspendSaving stops per-tab saves. saveSettings writes
 * the tabs and per-tab database ids, and configure reads these back by tab index on the next
 * start.
 */
package com.torvirix.filerunner.view;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.completion.DBContextOperator;
import com.torvirix.filerunner.completion.SQLAutoCompletion;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.ThreadedValidator;
import com.torvirix.filerunner.sql.edit.IEditor;
import com.torvirix.filerunner.view.core.CaretStateUpdate;
import com.torvirix.filerunner.view.rsyntaxtextarea.DefaultLinkGenerator;
import com.torvirix.filerunner.view.rsyntaxtextarea.RTATextTransferHandlerWithNewLines;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.filerunner.view.rsyntaxtextarea.completion.IPopupHandler;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.TextTransformer;
import com.torvirix.filerunner.view.runners.IRunningState;
import com.torvirix.filerunner.view.runners.SQLScriptState;
import com.torvirix.filerunner.view.tabs.ITabEditor;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabContentEditorListener;
import com.torvirix.filerunner.view.tabs.TabListener;
import com.torvirix.filerunner.view.tabs.TabManager;
import com.siggemannen.backgroundrunner.AccumulatedBackgroundRunner;
import com.siggemannen.binding.ADocumentAdapter;
import com.siggemannen.core.Tuple;
import com.siggemannen.view.DnDTabbedPane;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.parser.Parser;
import org.fife.ui.rsyntaxtextarea.parser.XmlParser;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that ties each editor tab to completion, validation, caret and document listeners, and
 * delayed settings saving. Files opened before configure has finished are queued in queuedFiles and
 * opened by configure.
 */
@Singleton
public class EditorManager implements TabContentEditorListener, IEditorManager {
    private final RunnerView runnerView;
    private final TabManager manager;
    /**
     * One XmlParser instance is added to every area whose content type is text/xml.
     */
    private final Parser xmlParser = new XmlParser();
    @Inject
    @Named("mainTab")
    DnDTabbedPane tabPane;
    /**
     * Kept in a field because removeCaretListener needs the same instance that addCaretListener
     * received, and a fresh method reference is not guaranteed to match it.
     */
    private final CaretListener selectionListener;
    /**
     * newActive attaches this only to the active area's document, and any edit there schedules a
     * settings save.
     */
    private final ADocumentAdapter documentListener;
    /**
     * editorAdded and newActive notify these in reverse registration order, while editorRemoved
     * notifies them in registration order.
     */
    private final List<TabListener> listeners = new ArrayList<>();
    private final SQLManager sqlManager;
    @Inject
    private IPopupHandler popupHandler;
    private final DefaultCompletionProvider provider;
    @Inject
    TextTransformer transformer;
    @Inject
    IRunningState state;
    @Inject
    private Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap;
    @Inject
    Set<IEditorResource> resources;
    @Inject
    IEditor parser;
    private final StatusUpdater updater;
    /**
     * True while configure restores tabs, so editorAdded and editorRemoved skip their own save and
     * configure schedules a single one at the end.
     */
    private boolean suspendSaving;
    private static Logger LOGGER = LoggerFactory.getLogger(EditorManager.class);
    private final JFrame mainFrame;
    private final RunnerModel model;
    /**
     * Set in configure's finally block, and openFiles reads it under the same lock as configure.
     */
    private volatile boolean configured = false;
    /**
     * Holds files passed to openFiles before configure finished, which configure then opens and
     * clears.
     */
    private final List<File> queuedFiles = new ArrayList<>();
    private final FileRunnerAction paste;

    @Inject
    public EditorManager(@Named("mainFrame") JFrame mainFrame, RunnerView rv, SQLManager sqlManager, DefaultCompletionProvider provider, TabManager manager, StatusUpdater updater, RunnerModel model, @Named("PASTE") FileRunnerAction paste) {
        this.paste = paste;
        LOGGER.debug("Create editormanager");
        this.mainFrame = mainFrame;

        this.runnerView = rv;
        this.sqlManager = sqlManager;
        this.provider = provider;
        this.manager = manager;
        this.updater = updater;
        this.model = model;
        this.selectionListener = this::caretDelegate;

        manager.addContentEditorListener(this);
        documentListener = new ADocumentAdapter() {

            protected void setValueFromDocument(DocumentEvent e) {
                saveSettingsInternal();
            }
        };

    }

    @Override
    public void addContentEditorListener(TabContentEditorListener tl) {
        manager.addContentEditorListener(tl);
    }

    @Override
    public void addTabListener(TabListener tb) {
        listeners.add(tb);
    }

    public void removeTabListener(TabListener tb) {
        listeners.remove(tb);
    }

    @Override
    public TabContent currentTab() {
        return manager.currentTab();
    }

    @Override
    public void setRunning(TabContent tabContent, boolean running) {
        manager.setRunning(tabContent, running);
    }

    /**
     * Seeds each restored tab with its remembered database, or adds one empty Untitled tab when
     * there are none. It then has TabManager create the tabs with saving suspended and the parser
     * in init mode, and returns what manager.openFiles reports for the queued files.
     */
    @Override
    public synchronized List<Tuple<File, String>> configure(Consumer<Runnable> doAfterAdding) {
        LOGGER.debug("Configuring editors");
        tabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        List<TabContent> contents = model.getContents().getValue();
        if (!contents.isEmpty()) {
            Config config = ConfigHandler.getConfig();
            List<List<String>> lastDatabases = config.getLastDatabases();
            for (int i = 0; i < contents.size(); i++) {
                TabContent tc = contents.get(i);
                // lastDatabases lines up with contents by tab index. Tabs beyond its size are
                // skipped, and only the first database of each tab is kept, for newActive to
                // resolve once the databases are loaded.
                if (lastDatabases.size() > i) {

                    List<String> dbs = lastDatabases.get(i);

                    if (dbs != null && dbs.size() > 0) {
                        String db = dbs.get(0);
                        tc.setStateValue(RunnerPresenter.STATE_KEY_FOR_CURRENT_DB_STRING, db);
                    }

                }
            }
        } else {
            contents.add(new TabContent("Untitled", ""));
        }
        // Creating tabs fires editorAdded once per tab, and this flag keeps each of those calls
        // from scheduling its own save.
        suspendSaving = true;
        parser.setOnInit(true);
        List<Tuple<File, String>> errorMessages = new ArrayList<>();
        try {
            // A negative index from create means no tab is to be selected.
            int newIndex = manager.create(contents, model.getCurrentIndex().getValue());
            // The caller decides when this runs, and currentEditor is filled from manager only if
            // it is still null at that point.
            doAfterAdding.accept(() -> {
                if (newIndex >= 0) {
                    manager.setCurrent(newIndex);
                }
                if (model.getCurrentEditor().getValue() == null) {
                    model.getCurrentEditor().setValue(manager.currentTextArea());
                }

            });
            // files opened before configuration finished were queued
            errorMessages = this.manager.openFiles(new ArrayList<>(queuedFiles));
            queuedFiles.clear();
        } finally {
            suspendSaving = false;
            configured = true;
        }

        parser.setOnInit(false);
        tabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        LOGGER.debug("Finished configuring editors");
        // Schedules one save for the whole startup in place of the per-tab saves suppressed above.
        saveSettingsInternal();
        return errorMessages;

    }



    /**
     * The cast holds because newActive adds this listener only to RSyntaxTextArea instances.
     */
    private void caretDelegate(CaretEvent e) {
        RSyntaxTextArea source = (RSyntaxTextArea) e.getSource();
        TabContent tc = manager.getContentFromArea(source);
        updater.caretStateUpdate(CaretStateUpdate.getFromTextArea(source, tc));

    }

    /**
     * Sets up one new area with key bindings, a DBCompletion shared by both completion popups and
     * the link generator, validation chosen by content type, and a transfer handler given
     * manager.openFiles. It then schedules a save unless configure is running, and notifies the
     * tab listeners.
     */
    @Override
    public void editorAdded(TabContent tc, RSyntaxTextArea rx) {
        TextPaneUtil.configureSyntaxTextArea(rx);
        rx.getActionMap().put("cancelSearch", new AbstractAction("cancelSearch") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Searches with a SearchContext that has null search text, then drops the searches
                // status message.
                SearchEngine.find((JTextArea) e.getSource(), new SearchContext(null));
                updater.removeMessage("searches");
            }

        });
        // Routes the area's own paste binding to the injected PASTE action instead of the default
        // paste.
        rx.getActionMap().put("paste-from-clipboard", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                paste.actionPerformed(e);
            }
        });
        // Escape ends a search through the cancelSearch action above.
        rx.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelSearch");
        DBCompletion completions = new DBCompletion(rx, provider, sqlManager, popupHandler, parser);
        DBContextOperator dbo = new DBContextOperator(completions);
        // A missing content type counts as T-SQL, so such areas get the threaded validator and
        // parser registration. XML areas get the shared XmlParser, and any other type gets
        // neither.
        if (tc.getContentType() == null || tc.getContentType().equals("text/tsql")) {

            new ThreadedValidator(rx, this.parser);
            parser.register(rx, tc);
            rx.setCloseCurlyBraces(false);
        } else if (tc.getContentType().equals("text/xml")) {
            rx.addParser(xmlParser);
            rx.setCloseCurlyBraces(false);
        }
        SQLAutoCompletion ac = new SQLAutoCompletion(completions);
        ac.setAutoActivationDelay(400);
        ac.setShowDescWindow(true);
        DefaultLinkGenerator generator = new DefaultLinkGenerator(completions);
        // This popup serves DBContextOperator entries: choosing one hides the popup and runs its
        // action instead of inserting text. Every completion it offers must therefore be an
        // ActionCompletion, or the cast fails.
        AutoCompletion ac2 = new AutoCompletion(dbo) {
            @Override
            protected void insertCompletion(Completion c, boolean typedParamListStartChar) {
                DBContextOperator.ActionCompletion actionCompletion = (DBContextOperator.ActionCompletion) c;
                hidePopupWindow();
                actionCompletion.getRunnable().run();
            }
        };
        // This popup opens only on demand, through the trigger_comp binding below.
        ac2.setAutoActivationEnabled(false);
        ac2.setAutoCompleteSingleChoices(false);
        ac2.install(rx);

        InputMap im = rx.getInputMap();
        // The binding is the menu shortcut key plus 1, which is Ctrl+1 on most platforms and
        // Command+1 on macOS.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "trigger_comp");
        ActionMap am = rx.getActionMap();
        am.put("trigger_comp", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ac2.doCompletion();
            }
        });
        rx.setLinkGenerator(generator);
        rx.addMouseMotionListener(generator);
        rx.addKeyListener(generator);
        ac.setParameterAssistanceEnabled(true);
        ac.setAutoActivationEnabled(true);
        ac.setAutoCompleteSingleChoices(false);
        rx.setCodeFoldingEnabled(true);
        ac.install(rx);
        ac.addCompletionListener(completions);

        completionMap.put(rx, new Tuple<>(Arrays.asList(ac, ac2), completions));

        // The handler gets manager.openFiles directly rather than this.openFiles, so transfers
        // bypass the startup queue.
        RTATextTransferHandlerWithNewLines newHandler = new RTATextTransferHandlerWithNewLines(transformer, this.manager::openFiles);
        rx.setTransferHandler(newHandler);
        if (!suspendSaving) {
            saveSettingsInternal();
        }
        // Listeners are notified in reverse order, matching newActive.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            TabListener l = listeners.get(i);
            l.editorAdded(tc);
        }
    }

    @Override
    public String getCurrentText() {
        // Reads the area the model marks as current, which newActive keeps up to date.
        return ((RSyntaxTextArea) model.getCurrentEditor().getValue()).getText();
    }

    /**
     * Moves the caret and document listeners from the previous area to the new one, so only the
     * active area updates caret status and schedules saves on edit. A component that is not an
     * RSyntaxTextArea leaves the model with a null editor and an empty selection and token, and
     * sends a null caret state.
     */
    @Override
    public void newActive(TabContent tc, ITabEditor editor) {
        RSyntaxTextArea current = (RSyntaxTextArea) model.getCurrentEditor().getValue();
        if (current != null) {
            current.removeCaretListener(selectionListener);
            current.getDocument().removeDocumentListener(documentListener);
        }
        Object comp = editor.getEditorComponent();
        if (comp == null) {
            LOGGER.error("rx is not supposed to be null");
        }
        RSyntaxTextArea rx = comp instanceof RSyntaxTextArea ? (RSyntaxTextArea) comp : null;

        model.getCurrentEditor().setValue(rx);
        model.getSelectedScript().setValue(rx != null ? StringUtils.isBlank(rx.getSelectedText(), "") : "");
        model.getCursorToken().setValue(rx == null ? "" : tokenAtCursor(rx));
        if (rx != null) {
            rx.addCaretListener(selectionListener);
            rx.getDocument().addDocumentListener(documentListener);
        }

        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).newActive(tc);
        }
        // Posted to the event queue, so the caret status is pushed after the current event
        // finishes.
        SwingUtilities.invokeLater(() -> {
            updater.caretStateUpdate(rx == null ? null : CaretStateUpdate.getFromTextArea(rx, tc));
        });
    }

    /**
     * Returns the lexeme of the token at the caret offset, or an empty string when
     * RSyntaxUtilities finds no token there.
     */
    private String tokenAtCursor(RSyntaxTextArea rsta) {
        Token curToken = RSyntaxUtilities.getTokenAtOffset(rsta, rsta.getCaretPosition());
        if (curToken == null) {
            return "";
        }
        return curToken.getLexeme();
    }

    @Override
    public List<TabContent> getDirtyTabContents() {
        return manager.getDirtyTabContents();
    }

    /**
     * Before configure has finished, files are only queued and an empty list is returned, so their
     * results come back from configure instead.
     */
    @Override
    public synchronized List<Tuple<File, String>> openFiles(List<File> files) {
        if (!configured) {
            queuedFiles.addAll(files);
            return Collections.emptyList();
        }
        return this.manager.openFiles(files);
    }

    public TabContent newFile(String title, String content) {
        return this.manager.add(title, content);
    }

    @Override
    public TabContent newFile(String title, String content, String contentType) {
        return this.manager.add(title, content, contentType);
    }

    @Override
    public TabContent newFile(String title, String content, Map<String, Object> contextValue) {
        return this.manager.add(title, content, contextValue);
    }


    /**
     * Swaps the current tab for one with the same id, the same content type and the new content.
     * The title comes from the argument only if the tab has no ORIGINALTITLE yet, and
     * ORIGINALTITLE is then set to the title being replaced. For example, replacing tab A with
     * title B gives tab B with ORIGINALTITLE A, and replacing again with C keeps title B and sets
     * ORIGINALTITLE to B.
     */
    public void replaceCurrent(String title, String content) {
        boolean assignTitle = currentTab().getStateValue("ORIGINALTITLE") == null;

        TabContent tc = new TabContent(assignTitle ? title : currentTab().getTitle(), content, currentTab().getContentType());
        tc.assignId(currentTab().getId());
        tc.setStateValue("ORIGINALTITLE", currentTab().getTitle());
        this.manager.replaceTab(tc);
    }

    @Override
    public RSyntaxTextArea getCurrentTab() {
        return this.manager.currentTextArea();
    }

    @Override
    public RSyntaxTextArea getAreaForContent(TabContent tc) {
        return this.manager.getAreaForContent(tc);
    }

    public TabContent getContentForArea(RSyntaxTextArea tc) {
        return this.manager.getContentFromArea(tc);
    }

    /**
     * For an RSyntaxTextArea, undoes editorAdded's parser registration, completions, editor
     * resources, parsers and listeners, and closes the DBCompletion, logging any IOException
     * instead of throwing it. Other components skip that cleanup, but tab listeners are still
     * notified and a save is still scheduled unless configure is running.
     */
    @Override
    public void editorRemoved(TabContent tc, ITabEditor editor) {
        Object ex = editor.getEditorComponent();
        if (ex instanceof RSyntaxTextArea) {
            RSyntaxTextArea rx = (RSyntaxTextArea) ex;
            parser.unregister(rx);
            Tuple<List<AutoCompletion>, DBCompletion> db = completionMap.remove(rx);
            if (db != null) {
                db.first().forEach(AutoCompletion::uninstall);
            }

            for (IEditorResource resource : resources) {
                resource.close(rx);
            }

            rx.clearParsers();

            try {
                if (db != null) {
                    db.second().close();
                }
            } catch (IOException e) {
                LOGGER.error("Error while closing " + db.second(), e);
            }

            rx.getDocument().removeDocumentListener(documentListener);
            rx.removeCaretListener(selectionListener);
        }
        listeners.forEach(l -> l.editorRemoved(tc));
        if (!suspendSaving) {
            saveSettingsInternal();
        }
    }

    /**
     * Prompts only for file-backed tabs with unsaved changes. Save before closing saves and then
     * allows the close, and Close without saving allows it. Don't close, or dismissing the dialog,
     * returns false and keeps the tab open.
     */
    @Override
    public boolean previewEditorRemoval(TabContent tc, ITabEditor rx) {
        if (tc.isAFile()) {
            if (this.manager.isDirty(tc)) {
                int res = JOptionPane.showOptionDialog(runnerView, "This file is changed and the changes will be lost, do you want to save file before closing?", "There are unsaved changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Save before closing", "Close without saving", "Don't close / abort"}, "Save before closing");
                if (res == JOptionPane.YES_OPTION) {
                    this.manager.saveFile();
                }
                if (res == JOptionPane.CLOSED_OPTION || res == JOptionPane.CANCEL_OPTION) {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Schedules saveSettings under the key saveSettings through AccumulatedBackgroundRunner, to
     * run after 15000 ms.
     */
    private synchronized void saveSettingsInternal() {
        AccumulatedBackgroundRunner.schedule("saveSettings", () -> {
            saveSettings();
        }, 15000, TimeUnit.MILLISECONDS);
    }

    /**
     * Writes the open tabs, current index, window state and per-tab database ids into the config,
     * then saves it through ConfigHandler.
     */
    @Override
    public void saveSettings() {
        List<TabContent> dumpContents = manager.dumpContents();
        Config config = ConfigHandler.getConfig();
        config.setContents(dumpContents);
        // Frozen tabs are rebuilt so that file-backed ones keep their file name but store empty
        // content.
        config.setFrozenContents(config.getFrozenContents().stream().map(o -> new TabContent(o.getTitle(), o.getFileName(), o.isAFile() ? "" : o.getContent(), o.getEncoding(), o.getContentType())).collect(Collectors.toList()));
        config.setLastContentIndex(this.manager.currentTabIndex());
        // The value is true if either the vertical or the horizontal maximized bit is set, since
        // MAXIMIZED_BOTH combines both bits.
        config.setConfigValue("viewConfig.maximizedState", (mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) > 0);
        // When there are no current databases, the previously saved selection is left unchanged.
        if (this.sqlManager.getCurrents().size() > 0) {
            config.setLastSelectedDatabases(sqlManager.getCurrents().stream().map(ServerDatabase::getId).collect(Collectors.toList()));
        }
        // Builds one list per dumped tab, empty when the tab has no state or databases, so indices
        // stay aligned with the contents. configure reads entry i for tab i and uses its first id.
        List<List<String>> database = new ArrayList<>();
        for (TabContent tab : dumpContents) {
            SQLScriptState tcState = state.getCurrentState(tab);
            if (tcState != null) {
                List<ServerDatabase> currs = tcState.getCurrentDatabases();
                if (currs == null || currs.size() == 0) {
                    database.add(new ArrayList<>());
                } else {
                    database.add(currs.stream().map(ServerDatabase::getId).collect(Collectors.toList()));
                }
            } else {
                database.add(new ArrayList<>());
            }

        }
        config.setLastDatabases(database);

        ConfigHandler.saveAndIgnoreErrors();
    }

    @Override
    public JPanel getContentPanelForContent(TabContent tc) {
        return manager.getContent(tc);
    }

    @Override
    public void setTabColor(TabContent tabContent, Color color) {
        this.manager.setColor(tabContent, color);
    }

    @Override
    public JTabbedPane getTab() {
        return this.tabPane;
    }


}
