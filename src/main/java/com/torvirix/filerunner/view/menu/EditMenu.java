/*
 * Builds the Edit menu as a Guice provider by wrapping each injected command in a MenuAction. Each
 * MenuAction gets a label, an optional small icon, an optional KeyEvent key code, the value
 * ConfigHandler.getForCommand returns for the command, and a handler that forwards to the command.
 * get() collects these actions into insertion-ordered maps keyed by command id and turns each map
 * into a MenuItemGroup of MenuItems on a Menu of type EDIT. SQL, tab and diff commands go into
 * submenus added with the values 1, 2 and 3. The change-database item copies its enabled state
 * from its command through a listener.
 */
package com.torvirix.filerunner.view.menu;

import static com.torvirix.filerunner.config.ConfigHandler.getForCommand;
import static com.torvirix.filerunner.view.IconUtils.getSmallIcon;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.MenuAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands.GotoDeclarationAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands.InsertSnippetAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands.KeywordsFormatterAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands.LowercaseSelectionAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands.MarkSQLClauseAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands.MultilineCommentAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands.SwitchExpressionAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands.ToggleCommentsAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands.UppercaseSelectionAction;
import com.torvirix.filerunner.commands.EditorCommands;
import com.torvirix.filerunner.commands.EditorCommands.CopyAction;
import com.torvirix.filerunner.commands.EditorCommands.CutAction;
import com.torvirix.filerunner.commands.EditorCommands.PasteAction;
import com.torvirix.filerunner.commands.FontActions.DecreaseFontAction;
import com.torvirix.filerunner.commands.FontActions.IncreaseTextFontAction;
import com.torvirix.filerunner.commands.NextOccurancesAction;
import com.torvirix.filerunner.commands.PreviousOccurancesAction;
import com.torvirix.filerunner.commands.ShiftLeftElementAction;
import com.torvirix.filerunner.commands.ShiftRightElementAction;
import com.torvirix.filerunner.commands.TabCommands.CloseCurrentTab;
import com.torvirix.filerunner.commands.TabCommands.FreezeTab;
import com.torvirix.filerunner.commands.TabCommands.RemoveAll;
import com.torvirix.filerunner.commands.TabCommands.RemoveLeft;
import com.torvirix.filerunner.commands.TabCommands.RemoveOthers;
import com.torvirix.filerunner.commands.TabCommands.RemoveRight;
import com.torvirix.filerunner.commands.diff.DiffCommandAction;
import com.torvirix.filerunner.commands.diff.DiffEditorAction;
import com.torvirix.filerunner.commands.diff.DiffPickAction.DiffPickFirstAction;
import com.torvirix.filerunner.commands.diff.DiffPickAction.DiffPickSecondAction;
import com.torvirix.filerunner.commands.tabs.BrowseToTabAction;
import com.torvirix.filerunner.commands.tabs.CopyFileNameAction;
import com.torvirix.filerunner.commands.tabs.CopyFilePathAction;
import com.torvirix.filerunner.commands.tabs.CopyTabFileAction;
import com.torvirix.filerunner.commands.tabs.RenameTabAction;
import com.torvirix.filerunner.commands.tabs.RenameTabFileAction;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.search.FindNextAction;
import com.torvirix.filerunner.view.search.GoToLineAction;
import com.torvirix.filerunner.view.search.ShowFindDialogAction;
import com.torvirix.filerunner.view.search.ShowReplaceDialogAction;
import com.siggemannen.core.MapBuilder;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * Guice creates one EditMenu per injector, but every call to get() still builds a new Menu with
 * new MenuAction objects around the same injected commands.
 */
@Singleton
public class EditMenu implements Provider<IMenu> {

	/**
	 * Injected commands, each read in get() for three things: its id(), which keys the map
	 * entries; its getForCommand value; and its actionPerformed, which becomes the menu handler.
	 */
	private final CopyAction copyAction;
	private final CutAction cutAction;
	private final EditorCommands.PasteAction pasteAction;
	private final EditorCommands.SpecialPasteAction specialPasteAction;
	private final EditorCommands.ChangeDatabaseAction cdbAction;
	private final EditorCommands.PasteHistoryAction pasteHistoryActon;
	private final EditorCommands.UndoAction undo;
	private final EditorCommands.RedoAction redo;
	private final GoToLineAction gotoAction;
	private final ShowFindDialogAction findDialogAction;
	private final ShowReplaceDialogAction replaceDialogAction;
	private final FindNextAction findNextAction;
	private final UppercaseSelectionAction uppercaseSelectionAction;
	private final LowercaseSelectionAction lowercaseSelectionAction;
	private final SwitchExpressionAction switchEqualsAction;
	private final ToggleCommentsAction toggleCommentsAction;
	private final MultilineCommentAction multilineCommentAction;
	private final KeywordsFormatterAction formatterAction;
	private final CloseCurrentTab closeTab;
	private final RemoveOthers removeOthers;
	private final RemoveLeft removeLeft;
	private final RemoveRight removeRight;
	private final RemoveAll removeAll;
	private final InsertSnippetAction insertSnippetAction;
	private final MarkSQLClauseAction markSQLAction;
	private final GotoDeclarationAction gotoDeclaration;
	private final PreviousOccurancesAction prevAction;
	private final NextOccurancesAction nextOccuranceAction;
	private final FreezeTab freezeTab;
	/**
	 * These fields are not final, yet only the constructor assigns them, so they behave like the
	 * final ones above.
	 */
	private ShiftLeftElementAction shiftLeftAction;
	private ShiftRightElementAction shiftRightAction;
	private DiffCommandAction diffAction;
	private DiffPickFirstAction firstDiff;
	private DiffPickSecondAction secondDiff;
	private DiffEditorAction diffEditor;
	private IncreaseTextFontAction increaseFont;
	private DecreaseFontAction decreaseFont;
	private CopyTabFileAction copyTabFileAction;
	private RenameTabAction renameTabAction;
	private CopyFileNameAction copyFileNameAction;
	private CopyFilePathAction copyFilePathAction;
	private RenameTabFileAction renameTabFileAction;
	private BrowseToTabAction browseToTabAction;

	/**
	 * Guice supplies every command, and the constructor only stores them. No menu or Swing
	 * component is created until get() is called.
	 */
	@Inject
	EditMenu(CopyAction copyAction, CutAction cutAction, PasteAction pasteAction, EditorCommands.SpecialPasteAction specialPasteAction,
			EditorCommands.ChangeDatabaseAction cdbAction, EditorCommands.PasteHistoryAction pasteHistoryActon, EditorCommands.UndoAction undo,
			EditorCommands.RedoAction redo, GoToLineAction gotoAction, ShowFindDialogAction findDialogAction, ShowReplaceDialogAction replaceDialogAction,
			FindNextAction findNextAction, UppercaseSelectionAction uppercaseSelectionAction, LowercaseSelectionAction lowercaseSelectionAction,
			SwitchExpressionAction switchEqualsAction, ToggleCommentsAction toggleCommentsAction,
			MultilineCommentAction multilineCommentAction, KeywordsFormatterAction formatterAction, InsertSnippetAction insertSnippetAction,
			CloseCurrentTab closeTab, RemoveOthers removeOthers, RemoveLeft removeLeft, RemoveRight removeRight, RemoveAll removeAll,
			MarkSQLClauseAction markSQLAction, GotoDeclarationAction gotoDeclaration, PreviousOccurancesAction prevAction,
			NextOccurancesAction nextOccuranceAction, FreezeTab freezeTab, ShiftLeftElementAction shiftLeftAction, ShiftRightElementAction shiftRightAction,
			DiffCommandAction diffAction, DiffPickFirstAction firstDiff, DiffPickSecondAction secondDiff, DiffEditorAction diffEditor,
			IncreaseTextFontAction increaseFont, DecreaseFontAction decreaseFont, CopyTabFileAction copyTabFileAction, RenameTabAction renameTabAction,
			CopyFileNameAction copyFileNameAction, CopyFilePathAction copyFilePathAction, RenameTabFileAction renameTabFileAction,
			BrowseToTabAction browseToTabAction) {
		this.copyAction = copyAction;
		this.cutAction = cutAction;
		this.pasteAction = pasteAction;
		this.specialPasteAction = specialPasteAction;
		this.cdbAction = cdbAction;
		this.pasteHistoryActon = pasteHistoryActon;
		this.undo = undo;
		this.redo = redo;
		this.gotoAction = gotoAction;
		this.findDialogAction = findDialogAction;
		this.replaceDialogAction = replaceDialogAction;
		this.findNextAction = findNextAction;
		this.uppercaseSelectionAction = uppercaseSelectionAction;
		this.lowercaseSelectionAction = lowercaseSelectionAction;
		this.switchEqualsAction = switchEqualsAction;
		this.toggleCommentsAction = toggleCommentsAction;
		this.multilineCommentAction = multilineCommentAction;
		this.formatterAction = formatterAction;
		this.insertSnippetAction = insertSnippetAction;
		this.closeTab = closeTab;
		this.removeOthers = removeOthers;
		this.removeLeft = removeLeft;
		this.removeRight = removeRight;
		this.removeAll = removeAll;
		this.markSQLAction = markSQLAction;
		this.gotoDeclaration = gotoDeclaration;
		this.prevAction = prevAction;
		this.nextOccuranceAction = nextOccuranceAction;
		this.freezeTab = freezeTab;
		this.shiftLeftAction = shiftLeftAction;
		this.shiftRightAction = shiftRightAction;
		this.diffAction = diffAction;
		this.firstDiff = firstDiff;
		this.secondDiff = secondDiff;
		this.diffEditor = diffEditor;
		this.increaseFont = increaseFont;
		this.decreaseFont = decreaseFont;
		this.copyTabFileAction = copyTabFileAction;
		this.renameTabAction = renameTabAction;
		this.copyFileNameAction = copyFileNameAction;
		this.copyFilePathAction = copyFilePathAction;
		this.renameTabFileAction = renameTabFileAction;
		this.browseToTabAction = browseToTabAction;
	}

	@Override
	public IMenu get() {
		// The resulting menu is tagged MenuType.EDIT; every group and submenu built below is
		// attached to this one instance.
		IMenu menu = new Menu(MenuType.EDIT);
		// Groups are collected first and only added to the menu in the loop further down, so the
		// order of add calls on this list is the order in which they reach addItemGroup.
		List<Map<String, Action>> groups = new ArrayList<>();

		// LinkedHashMap keeps put order, so items show up in the order they are put. If two
		// commands returned the same id, the second put would replace the first action but keep
		// its original slot.
		final Map<String, Action> copypasteActions = new LinkedHashMap<>();
		// Arguments in order: label, icon from IconUtils, key code (here VK_C), the configuration
		// lookup for this command with a null second argument, and a method reference that
		// forwards the menu event to the command.
		copypasteActions.put(copyAction.id(), new MenuAction("Copy", getSmallIcon("copy.png"), Integer.valueOf(KeyEvent.VK_C),
				getForCommand(copyAction, null), copyAction::actionPerformed));
		copypasteActions.put(cutAction.id(), new MenuAction("Cut", getSmallIcon("cut.png"), Integer.valueOf(KeyEvent.VK_X), getForCommand(cutAction, null), cutAction::actionPerformed));
		copypasteActions.put(pasteAction.id(), new MenuAction("Paste", getSmallIcon("paste.png"), Integer.valueOf(KeyEvent.VK_V), getForCommand(pasteAction, null),
				pasteAction::actionPerformed));
		// A null icon is passed for both paste variants, while they still get key codes VK_P and
		// VK_H.
		copypasteActions.put(specialPasteAction.id(), new MenuAction("Paste special", null, Integer.valueOf(KeyEvent.VK_P), getForCommand(specialPasteAction, null), specialPasteAction::actionPerformed));
		copypasteActions.put(pasteHistoryActon.id(), new MenuAction("Paste history", null, Integer.valueOf(KeyEvent.VK_H), getForCommand(pasteHistoryActon, null), pasteHistoryActon::actionPerformed));

		// Undo and redo are built before their map and get neither a key code nor a
		// command-specific icon beyond undo.png/redo.png.
		final Action undoAction = new MenuAction("Undo", getSmallIcon("undo.png"), null, getForCommand(undo, null), undo::actionPerformed);
		final Action redoAction = new MenuAction("Redo", getSmallIcon("redo.png"), null, getForCommand(redo, null), redo::actionPerformed);
		final Map<String, Action> doMap = new LinkedHashMap<>();
		doMap.put(undo.id(), undoAction);
		doMap.put(redo.id(), redoAction);

		// Undo/redo is added to the list before copy/paste. The list order is therefore undo/redo,
		// copy/paste, zoom, find, advanced editing, change database.
		groups.add(doMap);
		groups.add(copypasteActions);

		// Zoom actions have no icon and no key code; only the configuration lookup and the handler
		// tie them to the font commands.
		final Action incAction = new MenuAction("Zoom text", null, null, getForCommand(increaseFont, null), increaseFont::actionPerformed);
		final Action decrAction = new MenuAction("Unzoom text", null, null, getForCommand(decreaseFont, null), decreaseFont::actionPerformed);
		final Map<String, Action> fontAction = new LinkedHashMap<>();
		fontAction.put(increaseFont.id(), incAction);
		fontAction.put(decreaseFont.id(), decrAction);
		groups.add(fontAction);

		// Find-related entries, each with its own small icon and no key code.
		final Map<String, Action> findMap = new LinkedHashMap<>();
		findMap.put(gotoAction.id(), new MenuAction("Go To Line...", getSmallIcon("goto.png"), null, getForCommand(gotoAction, null), gotoAction::actionPerformed));
		findMap.put(findDialogAction.id(),
				new MenuAction("Find...", getSmallIcon("find.png"), null, getForCommand(findDialogAction, null), findDialogAction::actionPerformed));
		findMap.put(replaceDialogAction.id(),
				new MenuAction("Replace...", getSmallIcon("replace.png"), null, getForCommand(replaceDialogAction, null), replaceDialogAction::actionPerformed));
		findMap.put(findNextAction.id(),
				new MenuAction("Find next...", getSmallIcon("find_next.png"), null, getForCommand(findNextAction, null), findNextAction::actionPerformed));
		groups.add(findMap);

		// Text-editing commands. Insert snippet reuses VK_F, which Format keywords also uses in
		// the SQL submenu, so the two share that key code in different groups.
		final Map<String, Action> advancedCommands = new LinkedHashMap<>();
		advancedCommands.put(uppercaseSelectionAction.id(), new MenuAction("Uppercase selection", getSmallIcon("arrow_up_green.png"),
				Integer.valueOf(KeyEvent.VK_U), getForCommand(uppercaseSelectionAction, null), uppercaseSelectionAction::actionPerformed));
		advancedCommands.put(lowercaseSelectionAction.id(), new MenuAction("Lowercase selection", getSmallIcon("arrow_down_green.png"),
				Integer.valueOf(KeyEvent.VK_L), getForCommand(lowercaseSelectionAction, null), lowercaseSelectionAction::actionPerformed));
		advancedCommands.put(toggleCommentsAction.id(), new MenuAction("Toggle comments", null, null, getForCommand(toggleCommentsAction, null), toggleCommentsAction::actionPerformed));
		advancedCommands.put(multilineCommentAction.id(), new MenuAction("Multiline comment", null, null, getForCommand(multilineCommentAction, null), multilineCommentAction::actionPerformed));
		advancedCommands.put(insertSnippetAction.id(),
				new MenuAction("Insert snippet...", getSmallIcon("star_yellow_add.png"), Integer.valueOf(KeyEvent.VK_F), getForCommand(insertSnippetAction, null), insertSnippetAction::actionPerformed));
		groups.add(advancedCommands);

		// Unlike the other entries, the command object itself is handed over as the listener
		// instead of a method reference. The cast therefore needs ChangeDatabaseAction to
		// implement ActionListener at runtime, or this line throws ClassCastException.
		final MenuAction changeDbAction = new MenuAction("Change database", getSmallIcon("data_next.png"), Integer.valueOf(KeyEvent.VK_G), getForCommand(cdbAction, null), (ActionListener) cdbAction);
		// A one-entry map built with MapBuilder, so the change-database item forms a group of its
		// own at the end of the list.
		groups.add(new MapBuilder().append(cdbAction.id(), changeDbAction).build());
		// Whenever cdbAction notifies its listeners, the menu action copies cdbAction.isEnabled().
		// Without this, the item would stay at whatever enabled state MenuAction starts with. Each
		// get() call registers one more such listener on the shared command.
		cdbAction.addListener(() -> changeDbAction.setEnabled(cdbAction.isEnabled()));

		// Every collected map becomes one MenuItemGroup, passed to addItemGroup with the same
		// second argument 0, in list order.
		for (Map<String, Action> map : groups) {
			// map.values() follows LinkedHashMap insertion order, so each group's items keep the
			// order of their put calls, each Action wrapped in its own MenuItem.
			menu.addItemGroup(new MenuItemGroup(map.values().stream().map(MenuItem::new).collect(Collectors.toList())), 0);
		}

		// SQL-editing commands go into a submenu instead of a top-level group; the map keeps the
		// put order as before.
		final Map<String, Action> sqlCommands = new LinkedHashMap<>();
		sqlCommands.put(formatterAction.id(), new MenuAction("Format keywords", null, Integer.valueOf(KeyEvent.VK_F), getForCommand(formatterAction, null), formatterAction::actionPerformed));
		sqlCommands.put(markSQLAction.id(), new MenuAction("Mark whole statement", null, null, getForCommand(markSQLAction, null), markSQLAction::actionPerformed));
		sqlCommands.put(gotoDeclaration.id(), new MenuAction("Goto variable declaration", null, null, getForCommand(gotoDeclaration, null), gotoDeclaration::actionPerformed));
		sqlCommands.put(prevAction.id(), new MenuAction("Previous variable occurance", null, null, getForCommand(prevAction, null), prevAction::actionPerformed));
		sqlCommands.put(nextOccuranceAction.id(), new MenuAction("Next variable occurance", null, null, getForCommand(nextOccuranceAction, null), nextOccuranceAction::actionPerformed));
		sqlCommands.put(switchEqualsAction.id(),
				new MenuAction("Switch expressions around =", getSmallIcon("replace2.png"), null, getForCommand(switchEqualsAction, null), switchEqualsAction::actionPerformed));
		sqlCommands.put(shiftLeftAction.id(), new MenuAction("Shift left", null, null, getForCommand(shiftLeftAction, null), shiftLeftAction::actionPerformed));
		sqlCommands.put(shiftRightAction.id(), new MenuAction("Shift right", null, null, getForCommand(shiftRightAction, null), shiftRightAction::actionPerformed));
		// A submenu MenuItem takes a JMenu plus a list of groups; here the list holds the single
		// SQL group.
		List<IMenuItemGroup> groupList = new ArrayList<>();
		MenuItemGroup sqGroup = new MenuItemGroup(sqlCommands.values().stream().map(MenuItem::new).collect(Collectors.toList()));
		groupList.add(sqGroup);
		MenuItem sqlCommandMenu = new MenuItem(new JMenu("SQL Commands"), groupList);
		// The SQL submenu is added with value 1, the tab submenu with 2 and the diff submenu with
		// 3.
		menu.addItem(sqlCommandMenu, 1);

		// Tabs
		List<IMenuItemGroup> tabCommands = new ArrayList<>();
		// The tab submenu receives tabCommands while it is still empty. Both groups are added
		// afterwards through this same list reference, first the close/remove group and then the
		// freeze/rename/copy group.
		MenuItem tabMenu = new MenuItem(new JMenu("Tab Commands"), tabCommands);
		List<IMenuItem> contents = new ArrayList<>();
		// These five entries have no icon and no key code; they differ only in label,
		// configuration lookup and target command.
		contents.add(new MenuItem(new MenuAction("Close current tab", null, null, getForCommand(closeTab, null), closeTab::actionPerformed)));
		contents.add(new MenuItem(new MenuAction("Remove others", null, null, getForCommand(removeOthers, null), removeOthers::actionPerformed)));
		contents.add(new MenuItem(new MenuAction("Remove left", null, null, getForCommand(removeLeft, null), removeLeft::actionPerformed)));
		contents.add(new MenuItem(new MenuAction("Remove right", null, null, getForCommand(removeRight, null), removeRight::actionPerformed)));
		contents.add(new MenuItem(new MenuAction("Remove all", null, null, getForCommand(removeAll, null), removeAll::actionPerformed)));
		IMenuItemGroup tabContentGroup = new MenuItemGroup(contents);
		tabCommands.add(tabContentGroup);

		List<IMenuItem> tab2Commands = new ArrayList<>();
		// As with tabCommands above, tabGroup is created around an empty list and the seven
		// entries are added to that list afterwards.
		IMenuItemGroup tabGroup = new MenuItemGroup(tab2Commands);
		tab2Commands.add(new MenuItem(new MenuAction("Freeze tab", null, null, getForCommand(freezeTab, null), freezeTab::actionPerformed)));
		tab2Commands.add(new MenuItem(new MenuAction("Rename file", null, null, getForCommand(renameTabFileAction, null), renameTabFileAction::actionPerformed)));
		tab2Commands.add(new MenuItem(new MenuAction("Rename tab", null, null, getForCommand(renameTabAction, null), renameTabAction::actionPerformed)));
		tab2Commands.add(new MenuItem(new MenuAction("Copy file", null, null, getForCommand(copyTabFileAction, null), copyTabFileAction::actionPerformed)));
		tab2Commands.add(new MenuItem(new MenuAction("Copy file name", null, null, getForCommand(copyFileNameAction, null), copyFileNameAction::actionPerformed)));
		tab2Commands.add(new MenuItem(new MenuAction("Copy file path", null, null, getForCommand(copyFilePathAction, null), copyFilePathAction::actionPerformed)));
		tab2Commands.add(new MenuItem(new MenuAction("Browse to...", null, null, getForCommand(browseToTabAction, null), browseToTabAction::actionPerformed)));
		// Adding tabGroup second places it after the close/remove group inside the Tab Commands
		// submenu.
		tabCommands.add(tabGroup);
		menu.addItem(tabMenu, 2);

		List<IMenuItemGroup> diffCommands = new ArrayList<>();
		// A plain JMenu is created here so its icon can be set before it is wrapped, unlike the
		// SQL and tab submenus, which have no icon.
		JMenu menuItem = new JMenu("Diff");
		menuItem.setIcon(IconUtils.getSmallIcon("diff.png"));
		// Same pattern as the tab submenu: diffCommands is empty here and receives its single
		// group two steps below.
		MenuItem diffMenu = new MenuItem(menuItem, diffCommands);
		List<IMenuItem> contentsDiff = new ArrayList<>();
		// Only the diff viewer entry carries an icon; the pick and editor entries pass null.
		contentsDiff.add(new MenuItem(new MenuAction("Open diff viewer", IconUtils.getSmallIcon("diff_edit.png"), null, getForCommand(diffAction, null), diffAction::actionPerformed)));
		contentsDiff.add(new MenuItem(new MenuAction("Pick first diff", null, null, getForCommand(firstDiff, null), firstDiff::actionPerformed)));
		contentsDiff.add(new MenuItem(new MenuAction("Pick second diff", null, null, getForCommand(secondDiff, null), secondDiff::actionPerformed)));
		contentsDiff.add(new MenuItem(new MenuAction("Diff editor", null, null, getForCommand(diffEditor, null), diffEditor::actionPerformed)));
		IMenuItemGroup mgDiff = new MenuItemGroup(contentsDiff);
		diffCommands.add(mgDiff);
		menu.addItem(diffMenu, 3);
		// The menu is returned fully populated; the caller receives a new instance on every call.
		return menu;
	}
}
