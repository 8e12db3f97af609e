/*
 * Guice module wiring the menu layer. It adds six menu providers to a multibound set of IMenu and
 * about fifty command classes to a multibound set of FileRunnerAction, so consumers receive each
 * whole set by injection. It also adds named single bindings for the exit hook, the paste action
 * and the background runner, and maps IMenuRebuilder to MenuBuilder.
 */
package com.torvirix.filerunner.view.menu;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.commands.AdvanceEditorCommands;
import com.torvirix.filerunner.commands.EditorCommands;
import com.torvirix.filerunner.commands.FileCommands;
import com.torvirix.filerunner.commands.FontActions;
import com.torvirix.filerunner.commands.NextOccurancesAction;
import com.torvirix.filerunner.commands.PreviousOccurancesAction;
import com.torvirix.filerunner.commands.ShiftLeftElementAction;
import com.torvirix.filerunner.commands.ShiftRightElementAction;
import com.torvirix.filerunner.commands.TabCommands;
import com.torvirix.filerunner.commands.diff.DiffCommandAction;
import com.torvirix.filerunner.commands.diff.DiffEditorAction;
import com.torvirix.filerunner.commands.diff.DiffPickAction;
import com.torvirix.filerunner.commands.tabs.BrowseToTabAction;
import com.torvirix.filerunner.commands.tabs.CopyFileNameAction;
import com.torvirix.filerunner.commands.tabs.CopyFilePathAction;
import com.torvirix.filerunner.commands.tabs.CopyTabFileAction;
import com.torvirix.filerunner.commands.tabs.RenameTabAction;
import com.torvirix.filerunner.commands.tabs.RenameTabFileAction;
import com.torvirix.filerunner.view.jobs.JobAction;
import com.siggemannen.view.multiple.MultipleUIBackgroundRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuModule extends AbstractModule {
    /**
     * Binding names used with Names.named, so other classes can inject the exit Runnable and the
     * paste action by these keys.
     */
    public static final String EXIT = "EXIT";
    public static final String PASTE = "PASTE";
    private static final Logger LOGGER = LoggerFactory.getLogger(MenuModule.class);

    @Override
    protected void configure() {
        LOGGER.info("start bind");
        // toProvider means each menu element comes from the named class's get() method rather than
        // from a constructor.
        Multibinder<IMenu> menuBinder = Multibinder.newSetBinder(binder(), IMenu.class);
        menuBinder.addBinding().toProvider(FileMenu.class);
        menuBinder.addBinding().toProvider(HelpMenu.class);
        menuBinder.addBinding().toProvider(PreferencesMenu.class);
        menuBinder.addBinding().toProvider(QueryMenu.class);
        menuBinder.addBinding().toProvider(ToolsMenu.class);
        menuBinder.addBinding().toProvider(EditMenu.class);

        // Each class here becomes one element of the injected set of FileRunnerAction. A new
        // command must be registered here before the menu layer can see it.
        Multibinder<FileRunnerAction> menuActions = Multibinder.newSetBinder(binder(), FileRunnerAction.class);
        // Tab lifecycle and file save commands.
        menuActions.addBinding().to(TabCommands.CloseCurrentTab.class);
        menuActions.addBinding().to(TabCommands.RemoveOthers.class);
        menuActions.addBinding().to(TabCommands.RemoveLeft.class);
        menuActions.addBinding().to(TabCommands.RemoveRight.class);
        menuActions.addBinding().to(TabCommands.RemoveAll.class);
        menuActions.addBinding().to(TabCommands.NewTabAction.class);
        menuActions.addBinding().to(TabCommands.OpenTabAction.class);
        menuActions.addBinding().to(TabCommands.RestoreTabAction.class);
        menuActions.addBinding().to(TabCommands.SaveFileAction.class);
        menuActions.addBinding().to(TabCommands.SaveAsFileAction.class);
        menuActions.addBinding().to(TabCommands.SaveWithEncodingAction.class);

        // Clipboard and history commands; PasteAction is also bound by name below.
        menuActions.addBinding().to(EditorCommands.CopyAction.class);
        menuActions.addBinding().to(EditorCommands.CutAction.class);
        menuActions.addBinding().to(EditorCommands.PasteAction.class);
        menuActions.addBinding().to(EditorCommands.PasteHistoryAction.class);
        menuActions.addBinding().to(EditorCommands.SpecialPasteAction.class);
        menuActions.addBinding().to(FileCommands.OpenHistoryAction.class);
        menuActions.addBinding().to(FileCommands.ExitAction.class);

        // Undo/redo and selection-transforming editor commands.
        menuActions.addBinding().to(EditorCommands.UndoAction.class);
        menuActions.addBinding().to(EditorCommands.RedoAction.class);
        menuActions.addBinding().to(AdvanceEditorCommands.InsertSnippetAction.class);
        menuActions.addBinding().to(EditorCommands.ChangeDatabaseAction.class);
        menuActions.addBinding().to(AdvanceEditorCommands.UppercaseSelectionAction.class);
        menuActions.addBinding().to(AdvanceEditorCommands.LowercaseSelectionAction.class);
        menuActions.addBinding().to(AdvanceEditorCommands.SwitchExpressionAction.class);
        menuActions.addBinding().to(AdvanceEditorCommands.ToggleCommentsAction.class);
        menuActions.addBinding().to(AdvanceEditorCommands.MultilineCommentAction.class);
        menuActions.addBinding().to(AdvanceEditorCommands.KeywordsFormatterAction.class);

        // Actions declared as nested classes of QueryMenu, which is also a provider in the menu
        // set above.
        menuActions.addBinding().to(QueryMenu.ClearResultForExecutionAction.class);
        menuActions.addBinding().to(QueryMenu.ObjectBrowseAction.class);
        menuActions.addBinding().to(QueryMenu.ResultsToTextAction.class);
        menuActions.addBinding().to(QueryMenu.ResultsToGridAction.class);
        menuActions.addBinding().to(QueryMenu.ClearExecutionAction.class);

        // Navigation and element-shifting commands.
        menuActions.addBinding().to(TabCommands.DisplayTabsAction.class);
        menuActions.addBinding().to(AdvanceEditorCommands.MarkSQLClauseAction.class);
        menuActions.addBinding().to(AdvanceEditorCommands.GotoDeclarationAction.class);

        menuActions.addBinding().to(PreviousOccurancesAction.class);
        menuActions.addBinding().to(NextOccurancesAction.class);
        menuActions.addBinding().to(ShiftLeftElementAction.class);
        menuActions.addBinding().to(ShiftRightElementAction.class);

        // Diff commands, with separate actions for picking the first and second side.
        menuActions.addBinding().to(DiffCommandAction.class);
        menuActions.addBinding().to(DiffPickAction.DiffPickFirstAction.class);
        menuActions.addBinding().to(DiffPickAction.DiffPickSecondAction.class);
        menuActions.addBinding().to(DiffEditorAction.class);
        
        menuActions.addBinding().to(JobAction.class);
        
        menuActions.addBinding().to(FontActions.IncreaseTextFontAction.class);
        menuActions.addBinding().to(FontActions.DecreaseFontAction.class);
        
        // Commands acting on the current tab's file.
        menuActions.addBinding().to(CopyTabFileAction.class);
        menuActions.addBinding().to(RenameTabAction.class);
        menuActions.addBinding().to(CopyFileNameAction.class);
        menuActions.addBinding().to(CopyFilePathAction.class);
        menuActions.addBinding().to(RenameTabFileAction.class);
        menuActions.addBinding().to(BrowseToTabAction.class);

        // Code that asks for IMenuRebuilder receives the MenuBuilder implementation.
        bind(IMenuRebuilder.class).to(MenuBuilder.class);

        bind(Runnable.class).annotatedWith(Names.named(EXIT)).toProvider(ExitProvider.class);
        // The same PasteAction class is reachable both through the set and directly under the
        // PASTE name.
        bind(FileRunnerAction.class).annotatedWith(Names.named(PASTE)).to(EditorCommands.PasteAction.class);

        // No scope is set on this binding, so each injection point calls the provider again and
        // gets its own runner.
        bind(MultipleUIBackgroundRunner.class).annotatedWith(Names.named(MultiRunnerProvider.MULTIRUNNER)).toProvider(MultiRunnerProvider.class);

        // Paired with the start message to bracket the binding phase in the log.
        LOGGER.info("finish bind");
    }
}
