/*
 * Builds the single File menu and rebuilds its contents whenever it is requested or the
 * recent-files handler reports a change. The constructor creates the new/open and save groups
 * once; recreateMenu clears the shared Menu and re-adds those same groups at sort groups 0 and 10,
 * a Recent files submenu at 20 when there are recent files, and Exit at 30. It then calls
 * triggerReload so listeners such as MenuBuilder redraw. Because the same group objects are
 * re-added on every rebuild, their Swing items are reused rather than recreated.
 */
package com.torvirix.filerunner.view.menu;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.MenuAction;
import com.torvirix.filerunner.commands.FileCommands;
import com.torvirix.filerunner.commands.TabCommands;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.Encoding;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.view.IconUtils;
import com.siggemannen.core.Tuple;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

@Singleton
public class FileMenu implements Provider<IMenu>, IMenu.ChangeListener {

    /**
     * One Menu object for the life of this singleton; get() refills it in place instead of
     * returning a new one, so listeners registered on it stay attached.
     */
    private final IMenu fileMenu = new Menu(MenuType.FILE);
    private final MenuItemGroup newOpenGroup;
    private final MenuItemGroup saveGroup;
    final Consumer<File> openFileConsumer;
    private final RecentMenuHandler recentMenuHandler;
    private final FileCommands.OpenHistoryAction openHistory;
    private final FileCommands.ExitAction exitAction;
    private final FileCommands.BrowseFileHistoryAction browseHistory;

    @Inject
    FileMenu(
            RecentMenuHandler recentMenuHandler,
            TabCommands.NewTabAction newFile,
            TabCommands.OpenTabAction openFile,
            TabCommands.SaveFileAction saveFile,
            TabCommands.SaveAsFileAction saveAsFile,
            TabCommands.SaveWithEncodingAction saveWithEncodingAction,
            Consumer<File> openFileConsumer,
            FileCommands.OpenHistoryAction openHistory,
            FileCommands.ExitAction exitAction,
            FileCommands.BrowseFileHistoryAction browseHistory,
            TabCommands.OpenDirectoryAction openDir
    ) {
        this.openFileConsumer = openFileConsumer;
        this.recentMenuHandler = recentMenuHandler;
        this.openHistory = openHistory;
        this.exitAction = exitAction;
        this.browseHistory = browseHistory;

        IMenuItem newFileItem = new MenuItem(new MenuAction("New file", IconUtils.getSmallIcon("document_add.png"), KeyEvent.VK_N, ConfigHandler.<TabCommands.NewTabAction>getForCommand(newFile, null), (ActionListener) newFile));
        IMenuItem openFileItem = new MenuItem(new MenuAction("Open file", IconUtils.getSmallIcon("folder.png"), KeyEvent.VK_O, ConfigHandler.<TabCommands.OpenTabAction>getForCommand(openFile, null), (ActionListener) openFile));
        IMenuItem openDirItem = new MenuItem(new MenuAction("Open directory...", IconUtils.getSmallIcon("folder.png"), null, ConfigHandler.<TabCommands.OpenDirectoryAction>getForCommand(openDir, null), (ActionListener) openDir));
        newOpenGroup = new MenuItemGroup(
                Arrays.asList(newFileItem, openFileItem, openDirItem)
        );

        IMenuItem saveFileItem = new MenuItem(new MenuAction("Save file", IconUtils.getSmallIcon("save.png"), KeyEvent.VK_S, ConfigHandler.<TabCommands.SaveFileAction>getForCommand(saveFile, null), (ActionListener) saveFile));
        IMenuItem saveAsFileItem = new MenuItem(new MenuAction("Save as...", IconUtils.getSmallIcon("saveAs.png"), KeyEvent.VK_A, ConfigHandler.<TabCommands.SaveAsFileAction>getForCommand(saveAsFile, null), (ActionListener) saveAsFile));
        IMenuItem saveWithEncoding = createSaveWithEncoding(saveWithEncodingAction);
        saveGroup = new MenuItemGroup(
                Arrays.asList(saveFileItem, saveAsFileItem, saveWithEncoding)
        );

        // Registers for recent-file changes; each callback runs changed() below, which rebuilds
        // this menu.
        recentMenuHandler.addListener(this);
    }

    /**
     * Builds the Save with encoding submenu with one entry per Encoding except AUTO_DETECT, in the
     * order Encoding.values() returns them.
     */
    private IMenuItem createSaveWithEncoding(TabCommands.SaveWithEncodingAction saveWithEncodingAction2) {
        // The groups list is handed to MenuItem before it is filled; MenuItem keeps that
        // reference, so the group added below becomes the submenu's contents.
        List<IMenuItemGroup> groups = new ArrayList();
        MenuItem mu = new MenuItem(new JMenu("Save with encoding..."), groups);
        // Keyed by encoding name with the label as value; the LinkedHashMap keeps values() order,
        // and two constants with the same encoding name would collapse into one entry at the first
        // one's position, carrying the later label.
        Map<String, String> charsets = new LinkedHashMap<>();
        Arrays.asList(Encoding.values()).stream().filter(f -> !f.equals(Encoding.AUTO_DETECT)).forEachOrdered((c) -> {
            charsets.put(c.getEncoding(), c.getLabel());
        });

        // The chosen encoding is passed on as the action command
        groups.add(new MenuItemGroup(charsets.keySet().stream().map(f -> new MenuItem(new JMenuItem(new AbstractAction(charsets.get(f)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Source, id, timestamp and modifiers are copied from the click; the entry shows
                // the map value (the label) but sends the map key.
                saveWithEncodingAction2.actionPerformed(new ActionEvent(e.getSource(), e.getID(), f, e.getWhen(), e.getModifiers()));
            }
        }))).collect(Collectors.toList())));

        return mu;
    }

    @Override
    public IMenu get() {
        // Rebuilding on every call means each request sees the current recent-files list; this
        // also fires triggerReload.
        recreateMenu();
        return fileMenu;
    }

    private void recreateMenu() {
        if (fileMenu == null) {
            return;
        }
        // Clearing first stops groups from piling up across rebuilds, since the add methods only
        // append.
        fileMenu.clear();
        fileMenu.addItemGroup(newOpenGroup, 0);
        fileMenu.addItemGroup(saveGroup, 10);
        List<File> files = recentMenuHandler.getItems();
        // With an empty recent list the submenu is left out entirely, so Exit follows the save
        // group directly.
        if (files.size() > 0) {
            List<IMenuItemGroup> groups = new ArrayList();
            MenuItem mu = new MenuItem(new JMenu("Recent files"), groups);

            // One entry per recent file, labelled with its absolute path, in the order getItems
            // returns them.
            groups.add(new MenuItemGroup(files.stream().map(f -> new MenuItem(new JMenuItem(new AbstractAction(f.getAbsolutePath()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Any exception from opening is passed to FileUtils.displayFileMessages as a
                    // (file, message) pair instead of propagating out of the click handler.
                    try {
                        openFileConsumer.accept(f);
                    } catch (Exception ex) {
                        FileUtils.displayFileMessages(Arrays.asList(Tuple.of(f, ex.getMessage())));
                    }

                }
            }))).collect(Collectors.toList())));

            // Second group of the submenu, separated from the file list: Browse files first, then
            // Open history rendered in bold.
            List<IMenuItem> historyItems = new ArrayList();
            JMenuItem jmx = new JMenuItem(new MenuAction("Open history", null, null, ConfigHandler.<FileCommands.OpenHistoryAction>getForCommand(openHistory, null), (ActionListener) openHistory));
            jmx.setFont(jmx.getFont().deriveFont(Font.BOLD));

            JMenuItem browser = new JMenuItem(new MenuAction("Browse files", null, null, ConfigHandler.<FileCommands.BrowseFileHistoryAction>getForCommand(browseHistory, null), (ActionListener) browseHistory));

            historyItems.add(new MenuItem(browser));
            historyItems.add(new MenuItem(jmx));
            groups.add(new MenuItemGroup(historyItems));
            // Added as a single item at sort group 20, between the save group (10) and Exit (30).
            fileMenu.addItem(mu, 20);
        }

        fileMenu.addItemGroup(new MenuItemGroup(new MenuItem(new MenuAction("Exit", IconUtils.getSmallIcon("close.png"), KeyEvent.VK_X, ConfigHandler.<FileCommands.ExitAction>getForCommand(exitAction, null), (ActionListener) exitAction))), 30);
        // Must come last so listeners redraw from the fully rebuilt contents.
        fileMenu.triggerReload();
    }

    @Override
    public void changed(IMenu menu) {
        // Reached through the listener registered with recentMenuHandler; the argument is ignored
        // and the whole File menu is rebuilt.
        recreateMenu();
    }
}
