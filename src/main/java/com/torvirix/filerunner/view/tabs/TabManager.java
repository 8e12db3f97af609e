/*
 * Keeps a drag-and-drop tabbed pane in step with a CardHolder of TabContent, where each tab has an
 * editor built by a pluggable IEditorHandler. Opening, saving, renaming and closing change the
 * holder. The holder's listener callbacks (added, deleted, replaced, newCurrent) then create or
 * remove the Swing tab, record the editor and its panel in maps keyed by the content id, and add
 * or drop file watches. Ids come from a shared counter that addToHolder applies before holder.add,
 * so every map lookup depends on that order. A suspend flag mutes selection syncing during
 * deletion and bulk restore, and watcher callbacks ask the user whether to reload or close tabs
 * whose files changed or vanished.
 */
package com.torvirix.filerunner.view.tabs;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.commands.TabCommands;
import com.torvirix.filerunner.commands.tabs.BrowseToTabAction;
import com.torvirix.filerunner.commands.tabs.CopyFileNameAction;
import com.torvirix.filerunner.commands.tabs.CopyFilePathAction;
import com.torvirix.filerunner.commands.tabs.CopyTabFileAction;
import com.torvirix.filerunner.commands.tabs.RenameTabAction;
import com.torvirix.filerunner.commands.tabs.RenameTabFileAction;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.ButtonUtils;
import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.IFeedback;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.ButtonTabComponent;
import com.torvirix.filerunner.view.core.ComponentUtils;
import com.torvirix.filerunner.view.editors.DefaultTextEditorHandler;
import com.torvirix.filerunner.view.editors.IEditorHandler;
import com.torvirix.filerunner.view.menu.RecentMenuHandler;
import com.torvirix.fileutils.FileWatcherListener;
import com.torvirix.fileutils.FileWatcherService;
import com.siggemannen.core.Tuple;
import com.siggemannen.view.DnDTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TabManager implements FileWatcherListener, Provider<Consumer<File>> {
	/**
	 * State key read by setRunning: when it is present as a run stops, the key is cleared and a
	 * tab that is not current gets a bold label.
	 */
	public static final String FINISHED_STATE = "Finished";

	private final DnDTabbedPane tab;	
	/**
	 * Ordered model of the tabs; its indices must match the pane's tab indices, since the
	 * callbacks pass holder indices straight to tab.remove, setTabComponentAt and
	 * getTabComponentAt.
	 */
	private final CardHolder<TabContent> holder;
	/**
	 * Source of tab ids, incremented in addToHolder, so the first id is 1; untitled tab names read
	 * it without incrementing.
	 */
	private final AtomicInteger counter = new AtomicInteger(0);

	/**
	 * While true, pane selection changes are not pushed into the holder and newCurrent returns at
	 * once; set during tab removal and in create.
	 */
	private boolean suspend = false;
	
	private final List<TabContentEditorListener> tabContentListeners = new ArrayList<>();
	/**
	 * The three maps are keyed by TabContent id and hold the latest content, its editor and the
	 * editor's main panel; added fills them, deleted clears them, replaced updates only tabmap.
	 */
	private final Map<Integer, TabContent> tabmap = new HashMap<>();    
	private final Map<Integer, ITabEditor> rmap = new HashMap<>();    
	private final Map<Integer, JPanel> panelmap = new HashMap<>();    
	/**
	 * Files prompted about within the last two seconds; synchronized because entries are removed
	 * on the scheduler thread.
	 */
	private final List<File> changeQueue = Collections.synchronizedList(new ArrayList<File>());
	
	/**
	 * Single thread that runs delayed clean-up, two seconds after renames, saves and change
	 * prompts.
	 */
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Loads file contents in parallel in create.
	 */
	private final static ExecutorService EXECUTOR = Executors.newWorkStealingPool();

	private final RecentMenuHandler recentMenuHandler;
	
	private final Icon loader = IconUtils.getSmallAnimatedIcon("loader_small.gif"); 
	private final IFeedback feedback;
	private static final String STATE_ACTIVE = "STATE_ACTIVE";
		
	private static final Logger LOGGER = LoggerFactory.getLogger(TabManager.class);
	private final Set<IEditorHandler> editorHandlers;
	private FileWatcherService fw;

	@Inject
	public TabManager(@Named("mainTab") DnDTabbedPane tabbedPane, RecentMenuHandler recentMenuHandler, CardHolder<TabContent> holder, 
			IFilePicker filePicker, IFeedback feedback, Set<IEditorHandler> editorHandlers, FileWatcherService fw) 
	{		
		this.fw = fw;
		LOGGER.debug("Create tab manager");
		
		this.editorHandlers = editorHandlers;
		this.tab = tabbedPane;						
		this.recentMenuHandler = recentMenuHandler;
		this.feedback = feedback;
		this.recentMenuHandler.initializeList();				
		this.holder = holder;		
		fw.addFileChangeListener(this);		
		
		// Pushes a pane selection into the holder; the index check skips the case where the holder
		// already has that index, such as a selection made by newCurrent through setSelectedIndex.
		tab.addChangeListener(e -> {
			if (!suspend && tab.getSelectedIndex() != holder.currentIndex()) {
				holder.current(tab.getSelectedIndex());
			}
		});

		// Dragging a tab reorders the holder the same way, so holder and pane indices stay
		// aligned.
		tab.addTabMoveListener((source, from, to) ->  {							
				TabContent content = holder.move(from, to);
		});
									
		holder.addListener(new CardHolder.CardHolderListener<TabContent>() {
					
			// Any listener can veto the removal: the first false ends the loop and the tab stays.
			@Override
			public boolean previewDeleted(TabContent element, int index) {
				for (int i = 0; i < tabContentListeners.size(); i++) {
					if (!tabContentListeners.get(i).previewEditorRemoval(element, rmap.get(element.getId()))) {
						return false;
					}
				}
				return true;
			}

			// The tab's editor supplies an up-to-date TabContent for the holder to use before the
			// element is removed.
			@Override
			public TabContent resyncElementBeforeDelete(TabContent element) {
				ITabEditor iTabEditor = rmap.get(element.getId());
				return iTabEditor.resyncElementBeforeDelete(element);				
			}
			
			// Removes the pane tab under suspend so the pane's resulting selection change is not
			// fed back into the holder, then tells listeners, lets the handler clean up, and drops
			// the map entries and any file watch.
			@Override
			public void deleted(TabContent element, int index) {
				try {
					suspend = true;
					tab.remove(index);
					ActionMap actionMap = tab.getActionMap();											
					// The scroll-backward action is looked up by name and fired later on the event
					// thread, so a scrolled tab row moves back after losing a tab; it is skipped
					// when the look and feel provides none.
					Action action = actionMap.get("scrollTabsBackwardAction");
					if (action != null) {
						SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(tab, ActionEvent.ACTION_PERFORMED, "")));						
					}

					// Listeners are told before rmap.remove, so they still receive the tab's
					// editor.
					tabContentListeners.forEach(l -> l.editorRemoved(element, rmap.get(element.getId())));					
					IEditorHandler h = findHandler(element);
					h.deleted(element);
					Integer id = element.getId();
					rmap.remove(id);
					tabmap.remove(id);					
					panelmap.remove(id);					
					if (element.isAFile()) {
						fw.removeFileToWatch(new File(element.getFileName()));
					}		
					suspend = false;
					
					// Always keep at least one tab open
					if (tabmap.size() == 0) {
						// Deferred to the event thread so the new tab is added after this removal
						// has finished.
						SwingUtilities.invokeLater(() -> add());						
					}
				} catch (Exception ex) {
					LOGGER.error("Exception while deleting", ex);
				}				
			}
					
			// Runs when content enters the holder: builds a wrapper panel and pane tab, asks the
			// matching handler for an editor, records it in the maps and starts watching the file.
			// The tooltip is the file name only when it is non-empty.
			@Override
			public synchronized void added(TabContent tc, int index) {
				String title = tc.getTitle();
				JPanel contentPanel = new JPanel();
				contentPanel.setBorder(BorderFactory.createEmptyBorder());
				contentPanel.setLayout(new BorderLayout());								
				// addTab appends, so index is expected to be the last position for
				// setTabComponentAt to target the new tab.
				tab.addTab(title, null, contentPanel, (tc.getFileName() != null && tc.getFileName().length() > 0) ? tc.getFileName() : null);
				ColorLabel tabLabel = new ColorLabel("<html>&nbsp;&nbsp;" + title + "&nbsp;&nbsp;");
				
				// The tab's close button removes that tab and selects the previous one.
				tab.setTabComponentAt(index, new ButtonTabComponent(tab, tabLabel, e -> {
					holder.removeAndChangeToPrevious(e);									
				}));				
				
				IEditorHandler h = findHandler(tc);
				ITabEditor editor = h.create(tc);				
				tabmap.put(tc.getId(), tc);
				rmap.put(tc.getId(), editor);
				
				contentPanel.add(editor.getMainComponent(), BorderLayout.CENTER);
				// The cast requires every handler's main component to be a JPanel.
				panelmap.put(tc.getId(), (JPanel) editor.getMainComponent());
				// Only editors whose component is an RSyntaxTextArea are announced to the
				// listeners.
				if (editor.getEditorComponent() instanceof RSyntaxTextArea) {
					tabContentListeners.forEach(l -> l.editorAdded(tc, (RSyntaxTextArea) editor.getEditorComponent()));
				}
								
				if (tc.isAFile()) {
					try {
						fw.addFileToWatch(new File(tc.getFileName()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}				
			}

			// The id stays the same, so the editor and panel entries are kept and only tabmap gets
			// the new content; the handler is chosen from the old content. Watches change only
			// when the file name does, for example renaming a.sql to b.sql unwatches a.sql and
			// watches b.sql.
			@Override
			public void replaced(TabContent newElement, TabContent oldElement, int index) {				
				Integer id = newElement.getId();
				tabmap.put(id, newElement);										
				IEditorHandler h = findHandler(oldElement);
				h.replaced(newElement, oldElement, index);				
										
				if (oldElement.isAFile() && !oldElement.getFileName().equals(newElement.getFileName())) {
					fw.removeFileToWatch(new File(oldElement.getFileName()));					
				}					
				
				if (newElement.isAFile()) {
					try {
						if (!newElement.getFileName().equals(oldElement.getFileName())) {
							fw.addFileToWatch(new File(newElement.getFileName()));
						}						
					} catch (IOException e) {
						LOGGER.error("Could not watch file: {}", newElement.getFileName(), e);
					}
					
				}
				
			}

			// Selects the pane tab and resets its label font to plain, which undoes the bold that
			// setRunning gives a finished background tab, then tells the listeners the tab is
			// active.
			@Override
			public void newCurrent(TabContent element, int index) {
				if (suspend) {
					return;
				}
				// Clears the STATE_ACTIVE state value on the newly selected tab.
				element.setStateValue(STATE_ACTIVE, null);
				tab.setSelectedIndex(index);								
				ButtonTabComponent tabComponent = (ButtonTabComponent) tab.getTabComponentAt(holder.getIndex(element));
				tabComponent.setLabelFont(tabComponent.getFont().deriveFont(Font.PLAIN));      
				tabContentListeners.forEach(l -> l.newActive(element, rmap.get(element.getId())));													
			}
		});					
		ComponentUtils.removeTravelsalForComponent(tab, true);
	}			
	
	// Prefers a specialized handler over the default text editor handler
	private <E> IEditorHandler<E> findHandler(TabContent tc) {
		// A matching handler other than DefaultTextEditorHandler is returned at once; a default
		// match is kept only as a fallback, and null comes back when no handler supports tc.
		// Between two specialized matches, the set's iteration order decides.
		IEditorHandler<E> supporter = null;
		for (IEditorHandler<E> handler : editorHandlers) {
			if (handler.supports(tc)) {
				supporter = handler;
				if (!(handler instanceof DefaultTextEditorHandler)) {
					return supporter;
				}
			}
		}
		return supporter;
	}
	
	/**
	 * Same selection rule as the TabContent overload, applied to a file before any TabContent
	 * exists for it.
	 */
	private <E> IEditorHandler<E> findHandler(File file) {
		IEditorHandler<E> supporter = null;
		for (IEditorHandler<E> handler : editorHandlers) {
			if (handler.supports(file)) {
				supporter = handler;
				if (!(handler instanceof DefaultTextEditorHandler)) {
					return supporter;
				}
			}
		}
		return supporter;
	}
	
	/**
	 * Guice calls this after construction; it adds the right-click menu and middle-click closing
	 * to the pane.
	 */
	@Inject
	private void setupTabContext(TabCommands.CloseCurrentTab closeTab, TabCommands.RemoveOthers removeOthers,
			TabCommands.RemoveLeft removeLeft, TabCommands.RemoveRight removeRight, TabCommands.RemoveAll removeAll,
			TabCommands.FreezeTab freezeTab, CopyTabFileAction copyTabFileAction, RenameTabAction renameTabAction, CopyFileNameAction copyFileNameAction, 
			CopyFilePathAction copyFilePathAction, RenameTabFileAction renameTabFileAction, BrowseToTabAction browseToTabAction)
	{									
		tab.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {								
				int tabNr = TabUtils.getTabForMouseEvent(tab, me);
				// -1 means the press was not on a tab.
				if (tabNr == -1) {
					return;
				}
				
				if (ButtonUtils.isRightClick(me)) {
					JPopupMenu popup = new JPopupMenu("Tab commands");

					// The menu depends on whether the clicked tab is backed by a file: file tabs
					// get browse, copy and rename-file entries, the others only rename-tab.
					TabContent tc = holder.getValueAt(tabNr);
					if (tc.isAFile()) {
						popup.add(ActionUtils.createMenuAction("Browse to...", IconUtils.getSmallIcon("folder_into.png"), e -> browseToTabAction.executeForTab(tc)));						
						popup.addSeparator();
						popup.add(ActionUtils.createMenuAction("Copy file", IconUtils.getSmallIcon("copy.png"), e -> copyTabFileAction.executeForTab(tc)));
						popup.addSeparator();
						popup.add(ActionUtils.createMenuAction("Copy file name", IconUtils.getSmallIcon("copy.png"), e -> copyFileNameAction.executeForTab(tc)));
						popup.add(ActionUtils.createMenuAction("Copy full path", IconUtils.getSmallIcon("clipboard_next.png"), e -> copyFilePathAction.executeForTab(tc)));
						popup.addSeparator();
						popup.add(ActionUtils.createMenuAction("Rename file", null, e -> renameTabFileAction.executeForTab(tc)));
						popup.addSeparator();

					} else {						
						popup.add(ActionUtils.createMenuAction("Rename tab", null, e -> renameTabAction.executeForTab(tc)));						
					}
					
					// These entries use the command objects directly rather than a lambda bound to
					// the clicked tab.
					popup.add(ActionUtils.createMenuAction("Freeze tab", null, freezeTab));					
					popup.addSeparator();
					
					popup.add(ActionUtils.createMenuAction("Close tab", IconUtils.getSmallIcon("close.png"), closeTab));
					popup.add(ActionUtils.createMenuAction("Close others", null, removeOthers));
					popup.add(ActionUtils.createMenuAction("Close left", null, removeLeft));
					popup.add(ActionUtils.createMenuAction("Close right", null, removeRight));					
					
					popup.addSeparator();
					popup.add(ActionUtils.createMenuAction("Close all", null, removeAll));

					popup.show(tab, me.getX(), me.getY());
					
				} else if (me.getButton() == MouseEvent.BUTTON2) {
					// A middle click closes the clicked tab and selects the previous one.
					holder.removeAndChangeToPrevious(tabNr);					
				}
			}
		});		
	}

	/**
	 * Cancelling the dialog (null) leaves the tab unchanged. The replacement drops the file name,
	 * copies content, encoding and type, reuses the id so the maps stay keyed, and keeps the old
	 * title under ORIGINALTITLE. replaceCurrent swaps the holder's current tab, so tc is expected
	 * to be current.
	 */
	public void renameTab(TabContent tc) {
		String name = JOptionPane.showInputDialog(tab, "Rename file to", tc.getTitle());	
		if (name == null) {
			return;
		}
		
		String originalName = tc.getTitle();
		TabContent newElement = new TabContent(name, null, tc.getContent(), tc.getEncoding(), tc.getContentType());
		newElement.assignId(tc.getId());
		newElement.setStateValue("ORIGINALTITLE", originalName);
		holder.replaceCurrent(newElement);		
	}
	
	public void replaceTab(TabContent tc) {
		holder.replaceCurrent(tc);
	}
	
	/**
	 * Renames the tab's file on disk within its directory; a cancelled dialog, an unchanged name
	 * or an existing target stops it. A false result from renameTo leaves the tab as it was.
	 */
	public void renameFile(TabContent tc) {
		File f = new File(tc.getFileName());
		String name = JOptionPane.showInputDialog(tab, "Rename file to", f.getName());		
		if (name == null || f.getName().equals(name)) {
			return;
		} 
		
		// The new name is resolved against the old file's directory: /data/a.sql renamed to b.sql
		// becomes /data/b.sql.
		File newFile = Paths.get(f.getParent(), name).toFile();
		if (newFile.exists()) {
			feedback.showMessage(tab, "File " + name + " already exists");
			return;
		}
		
		// Both the old and new paths go on the watcher's suspend list, and the finally block takes
		// them off two seconds later on the scheduler thread, whether or not the rename worked.
		fw.addFileSuspendWatch(f);		
		fw.addFileSuspendWatch(newFile);
		
		try {
			if (f.renameTo(newFile)) {				
				// Title is the new file name, path the absolute path, and the id is kept so the
				// replaced callback updates tabmap under the same key.
				TabContent newElement = new TabContent(newFile.getName(), newFile.getAbsolutePath(), tc.getContent(), tc.getEncoding());
				newElement.assignId(tc.getId());
				holder.replaceCurrent(newElement);
			} 
		} catch (Exception e) {
			feedback.showMessage(tab, "Couldn't save file due to:" + e.getMessage());
		} finally {						
			SCHEDULER.schedule(() -> fw.removeFileSuspendWatch(f), 2, TimeUnit.SECONDS);
			SCHEDULER.schedule(() -> fw.removeFileSuspendWatch(newFile), 2, TimeUnit.SECONDS);			
		}		
	}
			
	/**
	 * Guice calls this after construction to register the five tab commands on the pane.
	 */
	@Inject
	public void setActions(TabCommands.NewTabAction newTab, TabCommands.OpenTabAction openTab, TabCommands.SaveFileAction saveFile,
			TabCommands.RestoreTabAction restoreTab, TabCommands.CloseCurrentTab closeTab)
	{
		TabActionUtils.addAction(tab, newTab);
		TabActionUtils.addAction(tab,openTab);		
		TabActionUtils.addAction(tab, saveFile);
		TabActionUtils.addAction(tab, restoreTab);		
		TabActionUtils.addAction(tab, closeTab);
	}
		
	/**
	 * The save overloads all end in saveFile(boolean, String), with saveAs defaulting to false and
	 * encoding to null.
	 */
	public void saveFile(String encoding) {
		saveFile(false, encoding);
	}		
	
	public void saveFile() {
		saveFile(false);
	}			
		
	public void saveFile(boolean saveAs) {
		saveFile(saveAs, null);
	}
		
	/**
	 * The handler saves the current tab; an empty Optional ends without recording anything, while
	 * a saved file goes to the recent list and becomes the last directory. Errors are shown to the
	 * user, not rethrown.
	 */
	public void saveFile(boolean saveAs, String encoding) {
		TabContent tc = holder.current();	
		if (tc == null) {
			return;
		}
		
		File savedFile = null;		
		try {
			
			Optional<File> optFile = findHandler(tc).save(tc, saveAs, encoding);
			if (!optFile.isPresent()) {
				return;
			} else {
				savedFile = optFile.get();				
			}
			
			recentMenuHandler.openFile(savedFile);
			ConfigHandler.getConfig().setLastDirectory(savedFile.getParent());
		} catch (Exception e) {
			feedback.showMessage(tab, "Couldn't save file due to:" + e.getMessage());
		} finally {						
			// Lifts a watcher suspension on the saved file two seconds later; this method only
			// removes the suspension.
			if (savedFile != null) {
				File fileToUnwatch = savedFile;
				SCHEDULER.schedule(() -> fw.removeFileSuspendWatch(fileToUnwatch), 2, TimeUnit.SECONDS);
			}			
		}
	}
	
	public List<Tuple<File, String>> openFile() {
		File dir = new File(ConfigHandler.getConfig().getLastDirectory());		
		return openFile(dir);		
	}
		
	public List<Tuple<File, String>> openFile(File preferredDir) {
		// The chooser offers .sql files.
		FileNameExtensionFilter filter = new FileNameExtensionFilter("SQL-files (*.sql)", "sql");
		List<File> files = FileUtils.openFiles(tab, preferredDir, filter);		
		// Null means nothing was chosen, which returns an empty error list.
		if (files == null) {
			return Collections.emptyList();
		}
		return openFiles(files);
	}


	public List<Tuple<File, String>> openFiles(List<File> files) {
		return openFiles(files, false);
	}
		
	/**
	 * Returns one (file, message) pair per file that failed, so an empty list means every file
	 * opened. Without alwaysReplace an already open file is only selected; only the first such
	 * file, or reused tab, becomes current. Example: opening [a, b] with a already open selects
	 * a's tab and opens b as a new tab.
	 */
	public List<Tuple<File, String>> openFiles(List<File> files, boolean alwaysReplace) {
		boolean activated = false;
		List<Tuple<File, String>> errorMessages = new ArrayList<>();
		for (File file : files) {
			String absolutePath = file.getAbsolutePath();
			
			TabContent existing = findContentByFile(absolutePath);			
			
			if (existing != null && !alwaysReplace) {
				if (!activated) {
					holder.current(existing);
					activated = true;
				}
				recentMenuHandler.openFile(file);
				continue;
			}				
		
			try {					
								
				// The handler gets the existing tab when there is one and may return it, in which
				// case it is only selected, or new content, which is added as a new tab. A missing
				// handler or any failure ends up in the error list.
				TabContent tc = findHandler(file).open(file, Optional.ofNullable(existing));
				
				if (tc != existing) {
					addToHolder(tc);
				} else if (!activated) {					
					holder.current(tc);
					activated = true;
				}
				
				recentMenuHandler.openFile(file);
							
			} catch (Exception e) {
				errorMessages.add(Tuple.of(file, e.getMessage()));
			}
		}
		return errorMessages;
	}

	
	public void setCurrent(int index) {
		holder.current(index);		
	}
		
	private TabContent findContentByFile(String path) {
		for (TabContent content : holder.view()) {			
			try {
				// An exact path match is tried first; otherwise Files.isSameFile compares the
				// files as resolved on disk, and an IOException from it just skips that tab.
				if (content.isAFile() && (path.equals(content.getFileName()) || Files.isSameFile(Paths.get(path), Paths.get(content.getFileName())))) {			
					return content;
				}
			} catch (IOException e) {				
			} 
		}
		return null;
	}
	
	/**
	 * Restores saved tabs in bulk under suspend. File tabs are reloaded from disk in parallel into
	 * a copy of the list at the same positions, while other tabs keep their stored content. Tabs
	 * whose file is gone or unreadable are dropped, and the returned index is currentIndex moved
	 * left by the number dropped before it. Example: [f0, f1 missing, f2] with currentIndex 2
	 * drops f1 at i=1, index becomes -1, and 1 is returned, which is f2's new position.
	 */
	public int create(List<TabContent> contents, int currentIndex) {    	
    	suspend = true;
        int index = 0;
        
        // File contents are loaded in parallel; missing files end up as null
        List<TabContent> tabs = new ArrayList<>(contents);
        List<Future<TabContent>> futures = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
        	final TabContent content = contents.get(i);        	
        	if (content.isAFile()) {
        		int position = i;
        		// The task returns the element that set replaced; only its effect on tabs is used.
        		futures.add(EXECUTOR.submit(() -> tabs.set(position, createContentFromFileContent(content))));
        	}        	
        }
                                        
        for (Future<TabContent> future : futures) {
			try {
				// Waits for every load before adding tabs; a task that throws leaves the original
				// entry in its slot.
				future.get();
			} catch (InterruptedException | ExecutionException e) {}
		}
        
        
        for (int i = 0; i < tabs.size(); i++) {
        	if (i + 1 == tabs.size()) {
        	}
        	final TabContent content = tabs.get(i);
        	
        	if (content == null) {
        		if (i < currentIndex) {
        			index--;
        		}        		
        	} else {
        		// Each restored tab gets a fresh id from addToHolder in list order.
        		addToHolder(content, true);
        	}
        }
        suspend = false;
        return currentIndex + index;
    }
		
	/**
	 * Returns null when the file no longer exists or cannot be read, which create treats as a
	 * dropped tab. Title, path and state come from the stored entry, while text and encoding come
	 * from disk.
	 */
	private TabContent createContentFromFileContent(TabContent content) { 
		try {		
			File file = new File(content.getFileName());
			if (!file.exists()) {
				return null;
			}
			
			Tuple<String, String> fileAndEncoding = FileUtils.fileContent(file);
			TabContent tc = new TabContent(content.getTitle(), content.getFileName(), fileAndEncoding.first(), fileAndEncoding.second());
			content.copyStateTo(tc);
			return tc;
		} catch (Exception e) {			
			LOGGER.error("Error occured while getting file content, file: {}, error: {}", content.getFileName(), e);			
			return null;
		}
	}

	public TabContent add() {
		return add(null, "");
	}
	
	public TabContent add(String title, String content) {
		return add(title, content, null, null);
	}
	
	public TabContent add(String title, String content, String contentType) {
		return add(title, content, null, contentType);
	}
	
	public TabContent add(String title, String content, Map<String, Object> contextValue) {
		return add(title, content, contextValue, null);
	}
	
	private TabContent add(String title, String content, Map<String, Object> contextValue, String contentType) {
		// Untitled tabs are named from the counter before the id is drawn: with counter at 3 the
		// tab is "New file(3)" and gets id 4.
		TabContent tc = new TabContent(title != null ? title : "New file(" + counter + ")", content, contentType);
		
		if (contextValue != null) {
			// Each context entry becomes a state value on the new tab.
			contextValue.entrySet().stream().forEach(e -> tc.setStateValue(e.getKey(), e.getValue()));
		}				
		return addToHolder(tc);
	}
	
	public void close() {
		holder.remove();
	}
	
	/**
	 * Snapshot of all tabs in holder order. File tabs get empty content because create reloads
	 * them from disk; the other tabs take their editor's current data, and ids are kept.
	 */
	public List<TabContent> dumpContents() {
		List<TabContent> contents = new ArrayList<>();
		for (TabContent tc : holder.view()) {
			
			TabContent newContent = new TabContent(tc.getTitle(), 
					tc.getFileName(), 
					tc.isAFile() ? "" : rmap.get(tc.getId()).getData(), 
					tc.getEncoding(),
					tc.getContentType());
			newContent.assignId(tc.getId());
			contents.add(newContent);					
		}				
		return contents;		
	}
	
	public TabContent currentTab() {
		return holder.current();
	}
	
	public RSyntaxTextArea currentTextArea() {
		// Only valid when the current editor's component is an RSyntaxTextArea; any other editor
		// makes the cast throw.
		return (RSyntaxTextArea) rmap.get(holder.current().getId()).getEditorComponent();
	}	
	
	public RSyntaxTextArea getAreaForContent(TabContent tc) {
		return (RSyntaxTextArea) rmap.get(tc.getId()).getEditorComponent();
	}	
	
	public JPanel getContent() {
		// Returns the editor's main panel, not the wrapper panel that the pane holds.
		return panelmap.get(holder.current().getId());
	}	
	
	public JPanel getContent(TabContent tc) {
		return panelmap.get(tc.getId());
	}	
	
	public void addContentEditorListener(TabContentEditorListener listener) {
		// Listeners are called in the order added, and previewDeleted stops at the first veto.
		tabContentListeners.add(listener);
	}	
	
	public void removeContentEditorListener(TabContentEditorListener listener) {
		tabContentListeners.remove(listener);
	}	
	
	private boolean addFile(TabContent content, File file) {
		if (file.exists()) {
			try {
				Tuple<String, String> fileAndEncoding = FileUtils.fileContent(file);
				TabContent tc = new TabContent(content.getTitle(), content.getFileName(), fileAndEncoding.first(), fileAndEncoding.second());
				addToHolder(tc);
				return true;
			} catch (Exception e) {
				LOGGER.error("Error occured while getting file content, file: {}, error: {}", file, e);
				return false;
			}
		} 
		feedback.showMessage(tab, "File " + file.getAbsolutePath() + " no longer exists, and will be closed");
		return false;
	}
	
	private TabContent addToHolder(TabContent tc) {
		return addToHolder(tc, false);
	}
	
	private TabContent addToHolder(TabContent tc, boolean dontSetCurrent) {		
		// The id is drawn before holder.add because the added callback keys all three maps by it.
		tc.assignId(counter.incrementAndGet());
		return holder.add(tc);
	}
	
	/**
	 * A file already in changeQueue is ignored, so repeated events within two seconds give one
	 * prompt. The dialog blocks the calling thread; a yes reopens the file with alwaysReplace
	 * later on the event thread, so its handler can refresh the existing tab. The entry is removed
	 * two seconds after the dialog closes.
	 */
	public void fileChanged(File f) {
		if (changeQueue.contains(f)) {
			return;
		}
				
		changeQueue.add(f);
		TabContent tc = findFile(f);		
		if (tc != null && JOptionPane.showConfirmDialog(tab, String.format("File %s seems to have been changed recently, do you want to reload it?", tc.getFileName()), "Are you sure?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {				
			SwingUtilities.invokeLater(() -> openFiles(Arrays.asList(new File[] {f}), true));						
		}
		SCHEDULER.schedule(() -> changeQueue.remove(f), 2, TimeUnit.SECONDS);
	}

	public void fileDeleted(File f) {

		TabContent tc = findFile(f);
		// Prompts only when the file belongs to a tab and is still missing when checked. Removing
		// it through the holder runs the deleted callback, which drops the maps and the watch.
		if (tc != null && !f.exists() && JOptionPane.showConfirmDialog(tab, String.format("File %s seems to have been deleted recently, do you want to remove it?", tc.getFileName()), "Are you sure?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			holder.remove(tc);						
		}
	}

	public TabContent getContentFromArea(RSyntaxTextArea sta) {		
		// Matches by identity of the editor component and scans every open tab.
		for (Integer i : rmap.keySet()) {
			ITabEditor iTabEditor = rmap.get(i);
			Object editorComponent = iTabEditor.getEditorComponent();					
			if (editorComponent == sta) {							
				return tabmap.get(i);
			}
		}
		return null;
	}	

	private TabContent findFile(File f) {
		for (Integer key : tabmap.keySet()) {
			TabContent x = tabmap.get(key);
			// File.equals compares paths as written, not resolved files; watches are registered
			// with new File(getFileName()), the same form built here.
			if (x != null && x.isAFile() && new File(x.getFileName()).equals(f)) {
				return x;
			}						
		}
		return null;
	}

	public void setRunning(TabContent tabContent, boolean running) {			
		// Shows the loader icon while running; on stop the icon is cleared.
		ButtonTabComponent tabComponent = (ButtonTabComponent) tab.getTabComponentAt(holder.getIndex(tabContent));		
		if (running) {
			tabComponent.setIcon(loader);
		} else {
			if (tabContent.getStateValue(FINISHED_STATE) != null) {
				tabContent.setStateValue(FINISHED_STATE, null);
				if (!holder.current().equals(tabContent)) {				
					// The bold marks a finished run in a background tab, and newCurrent turns it
					// back to plain when the tab is selected.
					tabComponent.setLabelFont(tabComponent.getFont().deriveFont(Font.BOLD));				
				}
			}			
			tabComponent.setIcon(null);				
		}
	}


	public void setColor(TabContent tabContent, Color tabColor) {
		ButtonTabComponent tabComponent = (ButtonTabComponent) tab.getTabComponentAt(holder.getIndex(tabContent));
		// Null means the holder index has no tab component in the pane; the index and tab count
		// are printed and the color is not applied.
		if (tabComponent == null) {			
			System.out.println("Got here on null: " + holder.getIndex(tabContent) + ", tabs: " + tab.getTabCount());
			return;
		}
		tabComponent.setLabelBackground(tabColor);			
	}
	
	@Override
	public Consumer<File> get() {
		// Supplies a consumer that opens one file through openFiles and shows any error messages
		// through FileUtils.displayFileMessages.
		return f -> FileUtils.displayFileMessages(openFiles(Arrays.asList(new File[] { f })));
	}
							
	public boolean isDirty(TabContent tc) {
		return findHandler(tc).isDirty(tc);
	}
	
	/**
	 * Scans tabmap, so the result follows HashMap order, not tab order.
	 */
	public List<TabContent> getDirtyTabContents() {
		List<TabContent> contents = new ArrayList<>();
		for (TabContent tc : tabmap.values()) {
			if (findHandler(tc).isDirty(tc)) {
				contents.add(tc);
			}
		}
		return contents;
	}

	public int currentTabIndex() {
		return holder.currentIndex();
	}


}
