/*
 * Defines the tab-related editor actions, each a Guice singleton that names itself through id()
 * and may offer a default shortcut. Most delegate straight to the shared CardHolder of tabs, the
 * TabManager or the project tree; the bulk-removal and freeze actions first ask for yes/no
 * confirmation over the main tab pane. Frozen tabs live in the config's frozen-contents list:
 * FreezeTab can add to it, and DisplayFrozenTabsAction shows, reopens and deletes its entries by
 * list index. DisplayTabsAction shows the holder's history in a dialog and keeps it in step with a
 * change listener that is registered while the dialog is open and unregistered when it closes or a
 * tab is picked.
 */
package com.torvirix.filerunner.commands;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.core.CardHolderChangeTracker;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.view.EditorManager;
import com.torvirix.filerunner.view.editors.FrozenTabsDialog;
import com.torvirix.filerunner.view.editors.TabsDialog;
import com.torvirix.filerunner.view.project.ProjectTreeHandler;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabManager;
import com.torvirix.filerunner.view.tabs.TabRendererSupplier;
import com.siggemannen.view.DnDTabbedPane;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Only a container for the nested static action classes; it holds no state of its own.
 */
public class TabCommands {

    /**
     * Closes the current tab and moves to the previous one, with the platform menu shortcut key
     * plus W (Ctrl on most systems, Command on macOS).
     */
    @Singleton
    public static class CloseCurrentTab implements FileRunnerAction {

        @Inject
        CardHolder<TabContent> holder;

        @Override
        public void actionPerformed(ActionEvent e) {
            holder.removeAndChangeToPrevious();
        }

        @Override
        public String id() {
            return "close";
        }

        @Override
        public KeyStroke getDefaultKeyStroke() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }
    }

    /**
     * Takes the current tab out of the tab set, after confirmation, so that it can be kept in the
     * config's frozen list.
     */
    @Singleton
    public static class FreezeTab implements FileRunnerAction {

        @Inject
        CardHolder<TabContent> holder;

        @Inject
        @Named("mainTab")
        DnDTabbedPane tabPane;

        @Override
        public void actionPerformed(ActionEvent e) {
            // Any answer other than Yes aborts, including closing the dialog, which returns
            // CLOSED_OPTION (-1) rather than YES_OPTION (0).
            if (JOptionPane.showConfirmDialog(tabPane, "Do you want to freeze the tab?",
                    "Confirm freezing", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            // The current tab must be read before removal, because removeAndChangeToPrevious
            // switches the holder to another tab.
            TabContent tc = holder.current();
            TabContent removedTab = holder.removeAndChangeToPrevious();
            if (tc.equals(removedTab)) {
                return;
            }

            // The frozen list is global config state, and DisplayFrozenTabsAction later lists it
            // in the same order.
            ConfigHandler.getConfig().getFrozenContents().add(tc);
        }

        @Override
        public String id() {
            return "freeze-tab";
        }

    }

    /**
     * After confirmation, asks the holder to drop every tab except the current one.
     */
    @Singleton
    public static class RemoveOthers implements FileRunnerAction {

        @Inject
        CardHolder<TabContent> holder;

        @Inject
        @Named("mainTab")
        DnDTabbedPane tabPane;

        @Override
        public void actionPerformed(ActionEvent e) {
            // As with freezing, only an explicit Yes goes on; No or closing the dialog leaves the
            // tabs alone.
            if (JOptionPane.showConfirmDialog(tabPane, "Do you want to remove all other tabs?",
                    "Confirm removal", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            holder.removeOthers();
        }

        @Override
        public String id() {
            return "close_others";
        }

    }

    /**
     * After confirmation, asks the holder to remove the tabs to the left of the current one.
     */
    @Singleton
    public static class RemoveLeft implements FileRunnerAction {

        @Inject
        CardHolder<TabContent> holder;

        @Inject
        @Named("mainTab")
        DnDTabbedPane tabPane;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(tabPane, "Do you want to remove the tabs to the left?",
                    "Confirm removal", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            holder.removeLeft();
        }

        @Override
        public String id() {
            return "close_left";
        }

    }

    /**
     * After confirmation, asks the holder to remove the tabs to the right of the current one.
     */
    @Singleton
    public static class RemoveRight implements FileRunnerAction {

        @Inject
        CardHolder<TabContent> holder;

        @Inject
        @Named("mainTab")
        DnDTabbedPane tabPane;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(tabPane, "Do you want to remove the tabs to the right?",
                    "Confirm removal", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            holder.removeRight();
        }

        @Override
        public String id() {
            return "close_right";
        }

    }

    /**
     * After confirmation, asks the holder to close every tab.
     */
    @Singleton
    public static class RemoveAll implements FileRunnerAction {

        @Inject
        CardHolder<TabContent> holder;

        @Inject
        @Named("mainTab")
        DnDTabbedPane tabPane;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(tabPane, "Do you want to close all tabs?",
                    "Confirm removal", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            holder.removeAll();
        }

        @Override
        public String id() {
            return "close_all";
        }
    }

    /**
     * Opens a new tab through the TabManager, bound to the menu shortcut key plus N.
     */
    @Singleton
    public static class NewTabAction implements FileRunnerAction {

        @Inject
        TabManager tabManager;

        @Override
        public void actionPerformed(ActionEvent e) {
            tabManager.add();
        }

        @Override
        public String id() {
            return "new";
        }

        @Override
        public KeyStroke getDefaultKeyStroke() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }
    }

    /**
     * Opens a file into a tab, starting the chooser beside the current file when there is one;
     * bound to the menu shortcut key plus O.
     */
    @Singleton
    public static class OpenTabAction implements FileRunnerAction {

        @Inject
        TabManager tabManager;

        @Override
        public void actionPerformed(ActionEvent e) {
            TabContent tc = tabManager.currentTab();
            // The directory hint is used only for a tab backed by a file; with no current tab, or
            // an unsaved one, the no-argument openFile is used.
            if (tc != null && tc.isAFile()) {
                // getParentFile returns null when the stored name has no directory part, e.g.
                // "a.sql", and that null is passed on to openFile as is.
                File dir = new File(tc.getFileName()).getParentFile();
                FileUtils.displayFileMessages(tabManager.openFile(dir));
            } else
                FileUtils.displayFileMessages(tabManager.openFile());
        }

        @Override
        public String id() {
            return "open";
        }

        @Override
        public KeyStroke getDefaultKeyStroke() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }
    }

    /**
     * Adds a directory to the project tree; the null keystroke means no default shortcut is
     * offered.
     */
    @Singleton
    public static class OpenDirectoryAction implements FileRunnerAction {

        @Inject
        ProjectTreeHandler treeHandler;

        @Override
        public void actionPerformed(ActionEvent e) {
            treeHandler.add();
        }

        @Override
        public String id() {
            return "opendir";
        }

        @Override
        public KeyStroke getDefaultKeyStroke() {
            return null;
        }
    }

    /**
     * Asks the holder to restore a tab, bound to the menu shortcut key plus Shift plus T.
     */
    @Singleton
    public static class RestoreTabAction implements FileRunnerAction {

        @Inject
        private CardHolder<TabContent> holder;

        @Override
        public void actionPerformed(ActionEvent e) {
            holder.restore();
        }

        @Override
        public String id() {
            return "restore";
        }

        @Override
        public KeyStroke getDefaultKeyStroke() {
            // The two modifier masks are OR-ed, so both keys must be held with T.
            return KeyStroke.getKeyStroke(KeyEvent.VK_T,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK);
        }
    }

    /**
     * Saves the current tab through the TabManager, bound to the menu shortcut key plus S.
     */
    @Singleton
    public static class SaveFileAction implements FileRunnerAction {

        @Inject
        TabManager tabManager;

        @Override
        public void actionPerformed(ActionEvent e) {
            tabManager.saveFile();
        }

        @Override
        public String id() {
            return "save";
        }

        @Override
        public KeyStroke getDefaultKeyStroke() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }
    }

    /**
     * Saves with a value chosen by whichever component fired the event.
     */
    @Singleton
    public static class SaveWithEncodingAction implements FileRunnerAction {

        @Inject
        TabManager tabManager;

        @Override
        public void actionPerformed(ActionEvent e) {
            // The event's action command string is handed on unchanged to saveFile(String), so the
            // firing component must set it.
            tabManager.saveFile(e.getActionCommand());
        }

        @Override
        public String id() {
            return "saveEncoding";
        }
    }

    /**
     * Calls saveFile(true), the form used for saving under a new name.
     */
    @Singleton
    public static class SaveAsFileAction implements FileRunnerAction {

        @Inject
        TabManager tabManager;

        @Override
        public void actionPerformed(ActionEvent e) {
            tabManager.saveFile(true);
        }

        @Override
        public String id() {
            return "save_as";
        }
    }

    /**
     * Shows the open tabs in history order in a TabsDialog with a live preview; a double click or
     * Enter switches to the chosen tab.
     */
    @Singleton
    public static class DisplayTabsAction implements FileRunnerAction {
        @Inject
        private CardHolder<TabContent> holder;

        @Inject
        @Named("mainFrame")
        private JFrame mainFrame;

        /**
         * The selection is read before the dialog is disposed. The listener is removed before the
         * switch, so any change the switch reports no longer rebuilds the closed dialog's list.
         * With nothing selected the dialog just closes.
         */
        private void changeActiveTab(TabsDialog td, CardHolderChangeTracker listener) {
            TabContent tc = (TabContent) td.getTabList().getSelectedValue();
            td.setVisible(false);
            td.dispose();
            holder.removeListener(listener);
            if (tc != null) {
                holder.current(tc);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The list follows historyView order, not the order of the tabs on the pane.
            List<TabContent> view = holder.historyView();
            TabsDialog td = new TabsDialog(mainFrame, false);
            td.getTabList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            td.getTabList().setCellRenderer(TabRendererSupplier.get());
            DefaultListModel lm = new DefaultListModel();
            view.stream().forEachOrdered(lm::addElement);
            td.getTabList().setModel(lm);
            // The selection listener is added before the current tab is preselected below, so the
            // preview is filled as soon as the dialog opens.
            td.getTabList().addListSelectionListener(e1 -> {
                updatePreview(td);
            });
            // The second argument scrolls the list so the preselected current tab is visible.
            td.getTabList().setSelectedValue(holder.current(), true);

            // Rebuilds the same model from a fresh historyView whenever the holder reports a
            // change, then reselects the current tab, so the dialog tracks tabs opened, closed or
            // switched while it is shown.
            CardHolderChangeTracker listener = new CardHolderChangeTracker() {
                @Override
                public void onChange() {
                    lm.clear();
                    List<TabContent> view = holder.historyView();
                    view.stream().forEachOrdered(lm::addElement);
                    td.getTabList().setModel(lm);
                    td.getTabList().setSelectedValue(holder.current(), true);
                }
            };
            holder.addListener(listener);
            // windowClosing fires only when the user closes the window, not on dispose, which is
            // why changeActiveTab also removes the listener itself.
            td.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    holder.removeListener(listener);
                }
            });
            td.getTabList().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A click count above one, i.e. a double click, activates the selection;
                    // single clicks only move it and refresh the preview.
                    if (e.getClickCount() > 1) {
                        changeActiveTab(td, listener);
                    }
                }
            });
            td.getTabList().addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    // Acts on the release of Enter, after the list has handled the key press.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        changeActiveTab(td, listener);
                    }
                }
            });
            td.centerOnCorrectScreen(mainFrame);
            td.setVisible(true);
        }

        /**
         * Shows the selected tab's text read-only in the dialog's preview area; with no selection
         * it leaves the previous preview in place.
         */
        private void updatePreview(TabsDialog td) {
            TabContent tc = (TabContent) td.getTabList().getSelectedValue();
            if (tc == null) {
                return;
            }
            RSyntaxTextArea preview = td.getPreview();
            TextPaneUtil.configureSyntaxTextArea(preview);
            // A tab without a content type falls back to the "text/tsql" style.
            preview.setSyntaxEditingStyle(tc.getContentType() != null ? tc.getContentType() : "text/tsql");
            preview.setText("");
            preview.setText(tc.getContent());
            // Clearing the undo history stops undo in the preview from going back to a previously
            // shown tab's text.
            preview.discardAllEdits();
            // Moving the caret to 0 scrolls the preview back to the top for each newly selected
            // tab.
            preview.setCaretPosition(0);
        }

        @Override
        public String id() {
            return "display-active-tabs";
        }

    }

    /**
     * Lists the config's frozen tabs with a preview; the open button, a double click or Enter
     * reopens one, and the remove button deletes one.
     */
    @Singleton
    public static class DisplayFrozenTabsAction implements FileRunnerAction {
        @Inject
        private EditorManager manager;

        @Inject
        @Named("mainFrame")
        private JFrame mainFrame;

        /**
         * Value and index are read together, because the config entry is later removed by that
         * index.
         */
        private void changeActiveTab(FrozenTabsDialog td) {
            TabContent tc = (TabContent) td.getTabList().getSelectedValue();
            int idx = td.getTabList().getSelectedIndex();
            if (tc != null) {
                td.setVisible(false);
                td.dispose();
                // A file-backed entry is reopened from disk by its name, so the editor shows the
                // file's current contents; any other entry becomes a new editor built from its
                // stored title, content and content type.
                if (tc.isAFile()) {
                    FileUtils.displayFileMessages(manager.openFiles(Arrays.asList(new File(tc.getFileName()))));
                } else {
                    manager.newFile(tc.getTitle(), tc.getContent(), tc.getContentType());
                }

                // The index matches the config list because the model was filled from that list in
                // the same order and removeActiveTab deletes from both at once. For example, with
                // [A, B, C] and B chosen, B is reopened and the config list becomes [A, C].
                ConfigHandler.getConfig().getFrozenContents().remove(idx);
                if (td.getTabList().getSelectedValue() == null && td.getTabList().getModel().getSize() > 0)
                    td.getTabList().setSelectedIndex(0);
                updatePreview(td);
            }
        }

        /**
         * Deletes the selected frozen entry without reopening it and leaves the dialog open; with
         * nothing selected it does nothing.
         */
        private void removeActiveTab(FrozenTabsDialog td) {
            TabContent tc = (TabContent) td.getTabList().getSelectedValue();
            int idx = td.getTabList().getSelectedIndex();
            if (tc != null) {
                // The same index is removed from the config list and from the list model, so later
                // index-based removals still point at the same entry in both.
                ConfigHandler.getConfig().getFrozenContents().remove(idx);
                ((DefaultListModel) td.getTabList().getModel()).remove(idx);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // This is the config's own list; the model below receives its elements, so changes
            // made through the dialog must be applied to both.
            List<TabContent> view = ConfigHandler.getConfig().getFrozenContents();
            FrozenTabsDialog td = new FrozenTabsDialog(mainFrame, false);
            td.getTabList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            td.getTabList().setCellRenderer(TabRendererSupplier.get());
            DefaultListModel lm = new DefaultListModel();
            // Filling the model in list order is what lets a list index stand for a config index
            // in the methods above.
            view.stream().forEachOrdered(lm::addElement);
            td.getTabList().setModel(lm);
            td.getTabList().addListSelectionListener(e1 -> {
                updatePreview(td);
            });
            // The buttons, the double click and the Enter key share the same open path.
            td.getOpenTabButton().addActionListener(a -> changeActiveTab(td));
            td.getRemoveTabButton().addActionListener(a -> removeActiveTab(td));
            td.getTabList().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() > 1) {
                        changeActiveTab(td);
                    }
                }
            });
            td.getTabList().addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        changeActiveTab(td);
                    }
                }
            });
            td.centerOnCorrectScreen(mainFrame);
            td.setVisible(true);
        }

        /**
         * Unlike the history dialog's preview, this one is cleared when nothing is selected, which
         * covers the list after an entry has been deleted.
         */
        private void updatePreview(FrozenTabsDialog td) {
            TabContent tc = (TabContent) td.getTabList().getSelectedValue();
            RSyntaxTextArea preview = td.getPreview();
            TextPaneUtil.configureSyntaxTextArea(preview);
            if (tc == null) {
                preview.setText("");
                preview.discardAllEdits();
                preview.setCaretPosition(0);
                return;
            }
            // A missing content type falls back to the "text/tsql" style, as in the history
            // dialog.
            preview.setSyntaxEditingStyle(tc.getContentType() != null ? tc.getContentType() : "text/tsql");
            preview.setText(tc.getContent());
            preview.setCaretPosition(0);
        }

        @Override
        public String id() {
            // The id under which this action is looked up; it sits apart from
            // "display-active-tabs", which shows the open tabs.
            return "display-frozen-tabs";
        }

    }

}
