package com.torvirix.filerunner.view;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.SQLPlanType;
import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.commands.EditorCommands;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.ButtonUtils;
import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.core.CardHolderChangeTracker;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.FileRunnerProgressReporter;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.InstanceActivationHandler;
import com.torvirix.filerunner.core.ProgressReportedAdaptor;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.core.ValueHolder;
import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.imports.core.FileImporter;
import com.torvirix.filerunner.imports.core.IImporterV3;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.geopackage.GeoPackageImporter;
import com.torvirix.filerunner.imports.grib.GribImporter;
import com.torvirix.filerunner.imports.raw.RawImporter;
import com.torvirix.filerunner.sql.DatabaseFromConfig;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.IOutput;
import com.torvirix.filerunner.sql.ISQLManager;
import com.torvirix.filerunner.sql.OutputBuilder;
import com.torvirix.filerunner.sql.OutputFormat;
import com.torvirix.filerunner.sql.RunContext;
import com.torvirix.filerunner.sql.RunFilesInDBs;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.Server;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.changedb.ChangeDatabaseListener;
import com.torvirix.filerunner.view.changedb.ChangeDatabaseModel;
import com.torvirix.filerunner.view.changedb.ChangeDatabasePresenter;
import com.torvirix.filerunner.view.changedb.ChangeDatabasePreviewer;
import com.torvirix.filerunner.view.changedb.DatabaseComboboxConfigurer;
import com.torvirix.filerunner.view.changedb.DbHolder;
import com.torvirix.filerunner.view.core.IWindowListener;
import com.torvirix.filerunner.view.core.IWindowState;
import com.torvirix.filerunner.view.core.JCheckBoxTree;
import com.torvirix.filerunner.view.core.JListUtils;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.core.VTableColumnFactory;
import com.torvirix.filerunner.view.core.WideDropDownComboBox;
import com.torvirix.filerunner.view.database.AddDatabaseAction;
import com.torvirix.filerunner.view.database.RunnerServerConfig;
import com.torvirix.filerunner.view.editors.TabContentFilter;
import com.torvirix.filerunner.view.editors.TableEditor;
import com.torvirix.filerunner.view.project.ProjectTreeHandler;
import com.torvirix.filerunner.view.results.export.ExportDialog;
import com.torvirix.filerunner.view.results.export.scripter.IScriptOutputPresenter;
import com.torvirix.filerunner.view.runners.IRunningState;
import com.torvirix.filerunner.view.runners.RecurringRunState;
import com.torvirix.filerunner.view.runners.SQLScriptState;
import com.torvirix.filerunner.view.tabs.ITabEditor;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabContentEditorListener;
import com.torvirix.filerunner.view.tabs.TabListener;
import com.torvirix.filerunner.view.tabs.TabRendererSupplier;
import com.torvirix.filerunner.view.tools.SQLTool;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.binding.ADocumentAdapter;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.IListProperty;
import com.siggemannen.core.MapBuilder;
import com.siggemannen.functional.throwing.ThrowingSupplier;
import com.siggemannen.view.Feedback;
import com.siggemannen.view.UIBackgroundRunner;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.jdesktop.swingx.sort.ListSortController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RunnerPresenter extends APresenter<Runner, RunnerModel, RunnerView> implements TabListener, ChangeDatabaseListener, ChangeDatabasePreviewer, IWindowListener, ISQLManager, TabContentEditorListener, IQueryActionHolder {
    /**
     * Tab state keys read and cleared by newActive: the first holds a ServerDatabase object to
     * select, the second a database id that newActive resolves through DatabaseManager.findDb.
     */
    public static final String STATE_KEY_FOR_CURRENT_DB = "db";
    public static final String STATE_KEY_FOR_CURRENT_DB_STRING = "db_string";

    /**
     * Describes one entry of the Import drop-down: its menu label, a supplier that builds a fresh
     * importer for every click, and the icon file name.
     */
    class ImportData {
        String name;
        Supplier<IImporterV3> supplier;
        String icon;

        ImportData(String name, Supplier<IImporterV3> supplier, String icon) {
            this.name = name;
            this.supplier = supplier;
            this.icon = icon;
        }
    }
    private final JFrame mainFrame;
    @Inject
    IEditorManager editorManager;
    /**
     * Change-database presenter; processDatabases2 gives its model the combo's database list, and
     * getDatabaseInBackground appends databases that were missing from the combo.
     */
    final ChangeDatabasePresenter cdb;
    private JButton validateButton;
    private Action executeSQLAction;
    @Inject
    SQLManager sqlManager;
    @Inject
    private EditorCommands.ChangeDatabaseAction changeDbAction;
    @Inject
    IRunningState scriptReporter;
    @Inject
    private TableEditor editor;
    private final DatabaseManager dbm;
    /**
     * Single scheduler thread used only to delay the next recurring run; being static and
     * single-threaded, scheduled reruns from all tabs wait on one thread and start one after
     * another.
     */
    private static final ScheduledExecutorService NEW_SINGLE_THREAD_SCHEDULED_EXECUTOR = Executors
            .newSingleThreadScheduledExecutor();
    /**
     * Tab history and current tab; the recents list is rebuilt from historyView, and choosing a
     * recent entry or a dirty file on exit makes it current through holder.current.
     */
    private final CardHolder<TabContent> holder;
    private JToggleButton qPlanButton;

    private final IWindowState stateListener;
    private final ImageIcon executeSingleIcon = IconUtils.getSmallIcon("flash.png");
    private final ImageIcon executeMultipleIcon = IconUtils.getSmallIcon("multiflash.png");
    private static final Logger LOGGER = LoggerFactory.getLogger(RunnerPresenter.class);
    private Action recurringActionDropDown;
    private Action estimatedQueryPlan;

    private final IStatusUpdater status;
    /**
     * False until editorManager.configure has finished in afterObjectSet, whether it succeeded or
     * failed; runQuery returns silently while it is false.
     */
    private boolean ready = false;
    /**
     * Injected export actions offered in the export dialog when the configured output format is
     * FILE.
     */
    private final Set<ExportAction> actions;

    /**
     * Supplies the output target when the configured output format is SCRIPT.
     */
    @Inject
    private IScriptOutputPresenter outputPresenter;
    private ProjectTreeHandler projectHandler;

    @Inject
    public RunnerPresenter(RunnerModel model, RunnerView view, @Named("mainFrame") JFrame mainFrame,
                           ChangeDatabasePresenter presenter, DatabaseManager dbm, CardHolder<TabContent> holder,
                           IWindowState stateListener, IStatusUpdater status, Set<ExportAction> actions, ProjectTreeHandler projectHandler) {       
        super(model, view);
        this.actions = actions;
        this.projectHandler = projectHandler;
        LOGGER.debug("Create runner presenter");
        this.dbm = dbm;
        this.holder = holder;
        this.mainFrame = mainFrame;
        this.cdb = presenter;
        this.stateListener = stateListener;
        this.status = status;
    }

    protected void initBindings() {

        // Registering as change-database listener makes newDatabase run whenever sqlManager's
        // current selection changes, and as content-editor listener gives editorAdded each new
        // tab.
        sqlManager.addChangeDatabaseListener(this);
        editorManager.addContentEditorListener(this);
        view.getPanel().statusBar.setBorder(BorderFactory.createEmptyBorder());
        bind(view.browseFolder).to(model.getDefaultPath());
        MainPanel panel = view.getPanel();
        // Clear empties the script file table by giving its model an empty list.
        panel.clearButton.addActionListener((l) -> {
            model.getScriptTableModel().setData(Arrays.asList());
        });
        // Browse and add-directory share one controller type and differ only in the boolean flag
        // passed to it.
        panel.browseButton.addActionListener(new BrowseForScriptsController(model, panel, true));
        panel.addDirButton.addActionListener(new BrowseForScriptsController(model, panel, false));

        // Drop target for the whole frame: drops that don't offer a Java file list are ignored,
        // and dropped files open through openFiles without forcing window activation.
        mainFrame.setDropTarget(new DropTarget() {

            public synchronized void drop(DropTargetDropEvent evt) {
                if (evt.getTransferable().isDataFlavorSupported(DataFlavor.javaFileListFlavor) == false) {
                    return;
                }
                try {
                    // Ok, get the dropped object and try to figure out what
                    // it is.
                    evt.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> droppedFiles = (List<File>) evt.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);

                    openFiles(droppedFiles, false);

                } catch (Exception ex) {
                    LOGGER.error("Drop failed", ex);
                }
            }
        });

        // A user choice in the combo box is handled by selectDbFromCombo, which previews the
        // change before applying it.
        DatabaseComboboxConfigurer.configureDatabaseCombo(panel.databaseCombobox, this::selectDbFromCombo);

        JCheckBoxTree checkBoxTree = (view.getPanel()).getCheckBoxTree();
        // Collects the ServerDatabase user objects on all checked paths; an empty result is
        // ignored. If preview vetoes the change, for example while a query is running or after the
        // user declines to drop an open transaction, the tree is re-checked to sqlManager's
        // current databases, which undoes the user's click.
        checkBoxTree.addCheckChangeEventListener(l -> {
            List<ServerDatabase> db = getSelectedDatabases(checkBoxTree.getCheckedPaths());
            if (!db.isEmpty()) {
                if (preview(db)) {
                    sqlManager.setCurrent(db);
                } else {
                    findAndSelectDatabaseNode(sqlManager.getCurrents());
                }
            }
        });
        checkBoxTree.setTreeRenderer(new DatabaseTreeLabelProvider());

        // Reload asks sqlManager to reload its databases and then reloadDBs(true) reloads them
        // from configuration and rebuilds the tree and combo.
        panel.reloadDBButton.addActionListener(l -> {
            sqlManager.reloadDbs();
            reloadDBs(true);
        });

        panel.addDBButton.setIcon(IconUtils.getSmallIcon("data_add.png"));
        panel.reloadDBButton.setIcon(IconUtils.getSmallIcon("data_refresh.png"));
        // AddDatabaseAction gets the same reload callback, so a newly added database shows up in
        // the tree and combo at once.
        panel.addDBButton
                .addActionListener(new AddDatabaseAction(mainFrame, (RunnerModel) model, dbm, () -> {
                    sqlManager.reloadDbs();
                    reloadDBs(true);
                }, sqlManager));
        panel.projectViewButton.setIcon(IconUtils.getSmallIcon("foldertree.png"));
        // The project toggle swaps the server panel's card layout between the project folder tree
        // and the database tree.
        panel.projectViewButton.addActionListener((al) -> {
            CardLayout cardLayout = (CardLayout) panel.serverContentPanel.getLayout();
            if (panel.projectViewButton.isSelected()) {
                cardLayout.show(panel.serverContentPanel, "cardProjectTree");
            } else {
                cardLayout.show(panel.serverContentPanel, "cardDb");
            }
        });
        // The project handler binds to the folder tree, and the four project buttons take their
        // actions from it.
        projectHandler.bindTo(panel.projectFolderTree, mainFrame);
        panel.addProjectDirectoryButton.setAction(projectHandler.getAddAction());
        panel.removeProjectDirButton.setAction(projectHandler.getRemoveAction());
        panel.filterProjectButton.setAction(projectHandler.getFilterAction());
        panel.collapseExpandButton.setAction(projectHandler.getExpandAction());

        // This string is both the action's label and the input-map key for the keyboard shortcuts;
        // updateExecuteButton writes the same two-space label back whenever one database or none
        // is selected.
        String key = "Execute  ";
        executeSQLAction = new AbstractAction(key, executeSingleIcon) {

            @Override
            public void actionPerformed(ActionEvent evt) {
                execute(false);
            }

            @Override
            public String toString() {
                return "EXECUTEACTION";
            }
        };

        panel.executeScriptButton.setAction(executeSQLAction);
        // WHEN_IN_FOCUSED_WINDOW makes F5 and the menu-shortcut-plus-E combination fire from
        // anywhere in the window, not only when the button has focus.
        panel.executeScriptButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), key);
        panel.executeScriptButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                key);
        // The key maps to executeSQLAction itself rather than to whatever action the button holds,
        // so while setSQLAction has disabled it, Swing skips the disabled action and the shortcuts
        // do nothing.
        panel.executeScriptButton.getActionMap().put(key, executeSQLAction);
        JButton executeExtra = new JButton();
        executeExtra.setHorizontalTextPosition(SwingConstants.RIGHT);
        executeExtra.setFocusable(false);

        // The popup and its items are rebuilt on every click; each item starts a recurring run
        // with a delay in milliseconds, for example 300000 ms for five minutes or 604800000 ms for
        // one week.
        recurringActionDropDown = ActionUtils.createAction("", "arrow_down_menu.png", true,
                () -> {

                    JPopupMenu pp = new JPopupMenu("Recurring SQL run");
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Run every second", recurringFactory(1000))));
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Run every 2 seconds", recurringFactory(2000))));
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Each 5 seconds", recurringFactory(5000))));
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Each 30 seconds", recurringFactory(30000))));
                    pp.addSeparator();
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Each 1 minute", recurringFactory(60000))));
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Each 5 minute", recurringFactory(300000))));
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Each 15 minute", recurringFactory(900000))));
                    pp.addSeparator();
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Each 1 hour", recurringFactory(3600000))));
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Each 1 day", recurringFactory(86400000))));
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Each week", recurringFactory(604800000))));
                    pp.addSeparator();
                    // This entry schedules nothing; Math.random() times 3 cast to int gives an
                    // index from 0 to 2, choosing one of the three messages to show.
                    pp.add(new JMenuItem(
                            ActionUtils.createAction("Each year", null, false, () -> JOptionPane
                                    .showMessageDialog(null,
                                            (new String[]{"Really?", "One year is a really really long time",
                                                    "I'm sorry Hal, i can't do that"})[(int) (Math.random()
                                                    * 3)]), null)));

                    // Shows the popup just below the drop-down button, 15 pixels down from its
                    // top-left corner.
                    pp.show(executeExtra, 0, 15);

                }, null);
        executeExtra.setAction(recurringActionDropDown);
        executeExtra.setToolTipText("Execute with options...");
        panel.toolBar.add(executeExtra);
        panel.toolBar.addSeparator();
        JButton executeForView = new JButton("Edit from query");
        executeForView.setFocusable(false);
        executeForView.setIcon(IconUtils.getSmallIcon("table_selection_header.png"));
        // Passes the script that would run to the table editor together with the current tab's
        // script state, which is created if missing; an empty script does nothing.
        executeForView.addActionListener((al) -> {
            String scriptToRun = getScriptToRun();
            if (StringUtils.isEmpty(scriptToRun)) {
                return;
            }
            editor.editTable(scriptToRun,
                    Optional.ofNullable(getOrCreateScriptStateForTab(editorManager.currentTab())));

        });

        panel.toolBar.add(executeForView);
        panel.toolBar.addSeparator();

        panel.toggleFileScriptButton.addActionListener((l) -> {
            scriptReporter.toggleFileScriptButton();
        });

        // Restores the saved divider position; with the default of -1 the split pane falls back to
        // its components' preferred sizes.
        view.getPanel().mainSplitPane.setDividerLocation(
                getConfig().getNumberConfigValue("viewConfig.treeSplitDividerLocation", -1).intValue());
        panel.mainSplitPane.addPropertyChangeListener(evt -> {
            String propertyName = evt.getPropertyName();
            if (propertyName.equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {

                // While the server panel is hidden, dragging the divider to a larger position (and
                // not from the -1 reset) reopens the panel and selects its toggle button.
                if (!panel.toggleServersButton.isSelected()) {
                    if ((int) evt.getNewValue() > (int) evt.getOldValue() && (int) evt
                            .getOldValue() > -1) {
                        panel.toggleServersButton.setSelected(true);
                        toggleServerView(true);
                    }
                }
                // Every divider move is saved to configuration and written in the background.
                getConfig().setConfigValue("viewConfig.treeSplitDividerLocation", evt.getNewValue());
                ConfigHandler.saveInBackground();

            }
        });
        panel.toggleServersButton.addActionListener(
                (l) -> toggleServerView(((AbstractButton) l.getSource()).isSelected()));
        // Validate runs execute(true), which maps to RunMode.VERIFY, so the script is only parsed.
        validateButton = ButtonUtils.createToolbarButton(JButton::new, "Validate", "table_sql_check.png", true,
                () -> {
                    execute(true);
                });
        panel.toolBar.add(validateButton);

        // Query plan guide
        panel.toolBar.addSeparator();

        //Query plan stuff
        qPlanButton = ButtonUtils.createToolbarButton(JToggleButton::new, "Query plan",
                "up_down_question.png", true, () -> {
                    // The toggle only persists query.queryplan; runQuery reads that configuration
                    // value, not the button, when deciding whether to request an actual plan.
                    getConfig().setConfigValue("query.queryplan", qPlanButton.isSelected());
                    ConfigHandler.saveInBackground();
                });
        // The button's initial state comes from the saved configuration, defaulting to off.
        qPlanButton.setSelected(getConfig().getBooleanConfigValue("query.queryplan", false));

        panel.toolBar.add(qPlanButton);

        JButton qPlanExtra = new JButton();
        qPlanExtra.setHorizontalTextPosition(SwingConstants.RIGHT);
        qPlanExtra.setFocusable(false);
        // Requests an estimated plan for the current script or files through RunMode.ESTIMATE on
        // the current tab, with output chosen by getOutputTarget.
        this.estimatedQueryPlan = ActionUtils.createAction("Estimated query plan", "up_down_question.png",
                true,
                () -> {
                    runQuery(RunMode.ESTIMATE, getStuffToRun(), this.editorManager.currentTab(),
                            Optional.empty());
                });
        Action qPlanAction = ActionUtils.createAction("", "arrow_down_menu.png", true,
                () -> {

                    JPopupMenu pp = new JPopupMenu("Query plan utils");
                    pp.add(new JMenuItem(this.estimatedQueryPlan));

                    pp.show(qPlanExtra, 0, 15);

                }, null);
        qPlanExtra.setAction(qPlanAction);
        qPlanExtra.setToolTipText("Query plan with options...");
        panel.toolBar.add(qPlanExtra);

        panel.toolBar.addSeparator();

        // The toggle button shares scriptReporter's view-output action, and the next lines bind
        // that action's accelerator key window-wide using the action's name as the key.
        JToggleButton toggleButton = new JToggleButton(this.scriptReporter.getViewOutputAction());
        toggleButton.setFocusable(false);
        panel.toolBar.add(toggleButton);

        // Bind the output action's accelerator key to the toggle button
        Object toggleName = this.scriptReporter.getViewOutputAction().getValue(Action.NAME);
        toggleButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
                (KeyStroke) this.scriptReporter.getViewOutputAction()
                        .getValue(Action.ACCELERATOR_KEY),
                toggleName);
        toggleButton.getActionMap().put(toggleName, this.scriptReporter.getViewOutputAction());

        panel.toolBar.add(new JToolBar.Separator());

        // Both export buttons delegate straight to scriptReporter: plain export, and export with
        // options from the drop-down arrow.
        JButton excelButton = ButtonUtils.createToolbarButton(JButton::new, "Export data", "document_up.png",
                true, this.scriptReporter::exportData);
        panel.toolBar.add(excelButton);

        JButton exportExtra = ButtonUtils.createToolbarButton(JButton::new, "", "arrow_down_menu.png", true,
                this.scriptReporter::exportDataWithOptions);
        panel.toolBar.add(exportExtra);


        panel.toolBar.addSeparator();

        // Imports need a current database whose Database is set; otherwise a message is shown and
        // nothing is imported.
        JButton importDataButton = ButtonUtils.createToolbarButton(JButton::new,
                "Import data", "document_down.png", true, () -> {

                    ServerDatabase d = sqlManager.getCurrent();
                    if (d == null || d.getDb() == null) {
                        JOptionPane.showMessageDialog(mainFrame, "No database selected");
                    } else {
                        FileImporter f = new FileImporter(d.getDb(), d.getDatabase());
                        f.doImport(mainFrame);
                    }

                });

        panel.toolBar.add(importDataButton);


        JButton importExtraButton = new JButton();
        importExtraButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        importExtraButton.setFocusable(false);

        // Importers offered in the drop-down; each supplier builds a new importer per click, all
        // bound to the main frame.
        List<ImportData> importActions = Arrays.asList(

                new ImportData("Import whole files", () -> new RawImporter(mainFrame), "file.png"),
                new ImportData("Import geo files", () -> new GeoPackageImporter(mainFrame), "map.png"),
                new ImportData("Import grib files", () -> new GribImporter(mainFrame), "map.png")

        );


        // Each entry becomes an action that imports into sqlManager's current database; with no
        // current database the click does nothing.
        List<JMenuItem> entries = importActions.stream().map(x -> {

            Action action = ActionUtils.createAction(x.name, x.icon, true,
                    () -> {
                        ServerDatabase d = sqlManager.getCurrent();
                        if (d != null) {
                            IImporterV3 aImporter = x.supplier.get();
                            // The callback receives an ImportResult: success shows a summary, a
                            // failure that wasn't cancelled shows an error pane, and a cancel
                            // shows nothing.
                            aImporter.importFile(d, result -> {
                                ImportResult r = (ImportResult) result;
                                if (r.isSuccessful()) {
                                    // For example, 3 files, 1200 rows and 2500 ms give "3 files
                                    // were imported. Rows imported: 1200." followed by the
                                    // duration; the duration is only added above 1000 ms, and a
                                    // single file reads "file was".
                                    JOptionPane.showMessageDialog((Component) view, new StringBuilder().append(r.getFilesProcessed().size())
                                            .append(" file").append(r.getFilesProcessed().size() > 1 ? "s were" : " was")
                                            .append(" imported.").append(" Rows imported: ").append(r.getRowsImported()).append(".")
                                            .append(r.getDurationMs() > 1000 ? " Took: " + DateUtils.getDuration(r.getDurationMs()) : "").toString(), "Import results", JOptionPane.INFORMATION_MESSAGE);
                                } else if (!r.isCancelled()) {

                                    // Shows the failure reason and exception in a SwingX error
                                    // pane at WARNING level.
                                    JXErrorPane.showDialog(mainFrame, new ErrorInfo("Import failed", r.getFailureReason(), null, null, r.getException(), Level.WARNING, null));
                                }
                            });
                        }
                    });

            return action;

        }).map(a -> new JMenuItem(a)).collect(Collectors.toList());

        // The menu items are built once, and each click builds a new popup that holds those same
        // items.
        Action importExtra = ActionUtils.createAction("", "arrow_down_menu.png", true,
                () -> {

                    JPopupMenu pp = new JPopupMenu("Import");

                    entries.forEach(pp::add);

                    pp.show(importExtraButton, 0, 15);

                }, null);
        importExtraButton.setAction(importExtra);
        importExtraButton.setToolTipText("Import...");

        panel.toolBar.add(importExtraButton);
        panel.toolBar.addSeparator();

        panel.recentToggler.setIcon(IconUtils.getSmallIcon("clock.png"));
        // Opening the recents panel restores the saved divider position; closing it saves the
        // current position first and then hides the panel.
        panel.recentToggler.addActionListener(l -> {
            boolean selected = panel.recentToggler.isSelected();
            if (selected) {
                view.getPanel().recentSplitPane.setDividerLocation(
                        getConfig().getNumberConfigValue("viewConfig.recentSplitDividerLocation", -1)
                                .intValue());
            } else {
                getConfig().setConfigValue("viewConfig.recentSplitDividerLocation",
                        view.getPanel().recentSplitPane.getDividerLocation());
                ConfigHandler.saveInBackground();
            }
            panel.recentPanel.setVisible(selected);
        });

        LOGGER.debug("Finished runner presenter");
    }

    /**
     * Wraps a delay so each recurring menu item can run runRecurringQuery with its own interval.
     */
    private Runnable recurringFactory(long delay) {
        return () -> runRecurringQuery(delay);
    }

    /**
     * Starts a chain of runs of the same script on the current tab. An empty script starts
     * nothing.
     */
    private void runRecurringQuery(long delay) {
        String toRun = getScriptToRun();
        if (toRun.isEmpty()) {
            return;
        }
        // The new recurring state is stored on the tab's script state, which replaces any earlier
        // one; enableDatabaseChanges and previewEditorRemoval see it and lock database changes and
        // tab closing.
        RecurringRunState recurringState = new RecurringRunState(toRun, delay);

        TabContent currentTab = editorManager.currentTab();

        SQLScriptState state = getOrCreateScriptStateForTab(currentTab);
        state.setRecurringState(recurringState);
        ProgressReportedAdaptor progressReportedAdaptor = new ProgressReportedAdaptor() {

            @Override
            public void reportFinished() {
                // After each run finishes, the next one is scheduled after the delay. It only runs
                // if the tab's recurring state is still equal to this one, so clearing or
                // replacing it ends the chain.
                NEW_SINGLE_THREAD_SCHEDULED_EXECUTOR.schedule(() -> {
                    if (recurringState.equals(state.getRecurringState())) {
                        // The rerun targets the tab captured at the start, not whatever tab is
                        // current, and passes this adaptor again so the chain continues. If
                        // runQuery returns early, no reporter is notified and the chain ends.
                        runQuery(RunMode.RUN, new Object[]{toRun, null}, currentTab, Optional.empty(), this);
                    }
                }, recurringState.getDelayBetweenRuns(), TimeUnit.MILLISECONDS);
            }

        };
        runQuery(RunMode.RUN, new Object[]{toRun, null}, currentTab, Optional.empty(), progressReportedAdaptor);
    }

    @Override
    public Action getValidateSQLAction() {
        return validateButton.getAction();
    }

    @Override
    public Action getRecurringActionDropDown() {
        return recurringActionDropDown;
    }

    public Action getSQLAction() {
        return view.getPanel().executeScriptButton.getAction();
    }

    /**
     * Lets another component take over the execute button. Null, or executeSQLAction itself,
     * restores the default action, enables it and refreshes its label and icon. Any other action
     * disables executeSQLAction, so its keyboard bindings stop working, and installs the given
     * action with that action's enabled state.
     */
    @Override
    public synchronized void setSQLAction(Action executeAction) {
        
        if(executeAction == executeSQLAction) {
            LOGGER.error("Setting exec action to sql action, this isn't supposed to happen");
            executeAction = null;
        }

        if (executeAction == null) {
            view.getPanel().executeScriptButton.setAction(executeSQLAction);
            executeSQLAction.setEnabled(true);
            view.getPanel().executeScriptButton.setEnabled(true);
            updateExecuteButton();
        } else {
            executeSQLAction.setEnabled(false);
            view.getPanel().executeScriptButton.setAction(executeAction);
            view.getPanel().executeScriptButton.setEnabled(executeAction.isEnabled());
        }

        view.getPanel().executeScriptButton.repaint();
    }
    
    @Override
    public Action getEstimatedQueryPlanAction() {
        return this.estimatedQueryPlan;
    }

    /**
     * Sets the execute label and icon from the number of current databases: a null list counts as
     * one, so two or more is needed for the multi form. For example, three databases give
     * "Execute(3)" with the multi icon; zero or one gives the single label.
     */
    private void updateExecuteButton() {
        List<? extends ServerDatabase> currentDatabase = this.sqlManager.getCurrents();
        int cnt = currentDatabase != null ? currentDatabase.size() : 1;
        executeSQLAction.putValue(Action.SMALL_ICON, cnt > 1 ? executeMultipleIcon : executeSingleIcon);
        executeSQLAction.putValue(Action.NAME, cnt > 1 ? "Execute(" + cnt + ")" : "Execute  ");

        // The recents list is revalidated and repainted later on the event thread.
        SwingUtilities.invokeLater(() -> {

            view.getPanel().recentList.revalidate();
            view.getPanel().recentList.repaint();
        });

    }

    /**
     * Opens a new editor tab holding the script, with the runScript flag and database in its tab
     * state; newActive later selects that database and runs the content.
     */
    public void newScriptRun(String script, ServerDatabase sd) {
        this.editorManager.newFile(null, script, new MapBuilder<String, Object>("runScript", true)
                .append("db", sd)
                .build());
    }

    /**
     * When activation is requested and the window doesn't have focus, it fires the first window
     * listener's windowActivated, requests focus and toggles always-on-top so the frame comes to
     * the front; the finally block always switches always-on-top off again, and errors during this
     * are ignored.
     */
    public void openFiles(List<File> files, boolean activateEditor) {
        if (activateEditor && !stateListener.isHasFocus()) {
            // Listen! Look at me!
            try {
                mainFrame.getWindowListeners()[0].windowActivated(new WindowEvent(mainFrame,
                        WindowEvent.WINDOW_ACTIVATED));
                view.getPanel().requestFocusInWindow();
                mainFrame.setAlwaysOnTop(true);
            } catch (Exception e) {
            } finally {
                mainFrame.setAlwaysOnTop(false);
            }
        }
        // The files are opened later on the event thread, and any messages returned by the editor
        // manager are displayed.
        SwingUtilities.invokeLater(() -> FileUtils.displayFileMessages(editorManager.openFiles(files)));
    }

    /**
     * Shows or hides the server panel; -1 then resets the divider to the components' preferred
     * sizes.
     */
    private void toggleServerView(boolean isToggled) {
        (view.getPanel()).serverPanel.setVisible(isToggled);
        (view.getPanel()).mainSplitPane.setDividerLocation(-1);

    }

    /**
     * A null from getStuffToRun means nothing to run or a declined confirmation, so no run starts.
     */
    private void execute(boolean parseOnly) {

        Object[] runFiles = getStuffToRun();
        if (runFiles == null) {
            return;
        }
        runQuery(parseOnly, runFiles);
    }

    /**
     * Convenience form that runs a plain script, with no file list, in RUN mode on the current
     * tab.
     */
    private void runQuery(String script, FileRunnerProgressReporter... reporters) {
        runQuery(false, new Object[]{script, null}, reporters);
    }


    /**
     * Maps parseOnly to RunMode.VERIFY or RunMode.RUN and targets the current tab, letting
     * getOutputTarget choose the output.
     */
    private void runQuery(boolean parseOnly, Object[] runFiles, FileRunnerProgressReporter... reporters) {
        runQuery(parseOnly ? RunMode.VERIFY : RunMode.RUN, runFiles, this.editorManager.currentTab(), Optional.empty(),
                reporters);
    }


    /**
     * Runs with a fixed output, which skips the output choice in getOutputTarget.
     */
    private void runQuery(String sql, IOutput output) {
        runQuery(RunMode.RUN, new Object[]{sql, null}, this.editorManager.currentTab(), Optional.of(output));
    }

    /**
     * Picks where results go from the configured output format. Parse-only runs, and every format
     * except FILE and SCRIPT, end in the switch: TEXT gives text output, and anything else gives
     * table output.
     */
    private IOutput getOutputTarget(boolean parseOnly) {
        OutputFormat outputFormat = ConfigHandler.getConfig().getOutputFormat();
        if (!parseOnly) {
            if (OutputFormat.FILE == outputFormat) {
                // For FILE the user picks an export action in a dialog. Export sets status 1,
                // Cancel sets 0 and Just run sets 3, and each button disposes the dialog.
                ExportDialog ed = new ExportDialog(mainFrame, true);
                ed.setTitle("Export output as");

                Binder.Presenter<ExportAction> presenter = Binder.bindToCombo(ed.getExportCombo(),
                        actions.stream().collect(Collectors.toList()));
                ed.getExportCombo().setRenderer(new LabelledCellRenderer(false));
                ed.getExportButton().setIcon(IconUtils.getSmallIcon("export2.png"));
                ed.getJustRunButton().setIcon(IconUtils.getSmallIcon("flash.png"));
                ed.getCancelButton().setIcon(IconUtils.getSmallIcon("close.png"));
                ed.getExportButton().addActionListener((e) -> {
                    ed.setReturnStatus(1);
                    ed.dispose();
                });
                ed.getCancelButton().addActionListener((e) -> {
                    ed.setReturnStatus(0);
                    ed.dispose();
                });
                ed.getJustRunButton().addActionListener((e) -> {
                    ed.setReturnStatus(3);
                    ed.dispose();
                });

                ed.setVisible(true);

                // Status 1 uses the chosen export's preferences and file; without a file name the
                // result is null, which aborts the run.
                if (ed.getReturnStatus() == 1) {
                    // The combo's selected value is matched back to the injected set by equals;
                    // get() throws if nothing matches.
                    ExportAction chosen = actions.stream()
                            .filter(f -> f.equals(presenter.getModel().getObject().getValue())).findFirst().get();
                    Object pref = chosen.getPreferences(null, false);
                    String f = chosen.getFile(pref);
                    if (f != null) {
                        return OutputBuilder.toFile(chosen, new File(f), pref);
                    }
                    return null;
                } else if (ed.getReturnStatus() == 0) {
                    return null;
                }
            } else if (OutputFormat.SCRIPT == outputFormat) {
                return outputPresenter.present(mainFrame, false);
            }
        }
        switch (outputFormat) {
            case TEXT:
                return OutputBuilder.toText();
            case TABLE:
            default:
                return OutputBuilder.toTable();
        }
    }

    /**
     * Central run method used by every execute path. It returns without doing anything until ready
     * is set, while the tab already has a run, when no server is selected or when no output target
     * is obtained. Only after these checks is the script state reset and reporting started.
     */
    private void runQuery(RunMode runMode, Object[] runFiles, TabContent current, Optional<IOutput> outputMode,
                          FileRunnerProgressReporter... reporters) {
        if (!ready) {
            return;
        }
        // Removes any earlier message posted under this presenter's key, so an old warning doesn't
        // outlive a new attempt.
        status.removeMessage("RunnerPresenter");
        // Only one run per tab at a time; a second request shows a short status message for 1500
        // ms.
        if (this.scriptReporter.isRunning(current)) {
            this.status.addMessage("Query already running", "RunnerPresenter", 1500);
            return;
        }
        boolean parseOnly = runMode == RunMode.VERIFY;
        boolean estimatePlan = runMode == RunMode.ESTIMATE;
        boolean generateQueryPlan = getConfig().getBooleanConfigValue("query.queryplan", false);
        // Selected servers come from sqlManager's current databases, grouped by server.
        List<Server> selectedServers = this.getSelectedServers();
        if (selectedServers.size() == 0) {
            JOptionPane.showMessageDialog(
                    mainFrame,
                    "No servers selected",
                    "Select a server first",
                    JOptionPane.ERROR_MESSAGE, null);
            this.status.addMessage("No servers selected", "RunnerPresenter", 1500);
            return;
        }

        // An explicit output skips the output dialog; a null output means the user cancelled, and
        // the run stops before any state changes.
        IOutput output = outputMode.orElseGet(() -> getOutputTarget(parseOnly));
        if (output == null) {
            return;
        }
        // In file view all runs share one run-files state; otherwise each tab has its own state,
        // which is reset by init before reporting.
        SQLScriptState scriptState = this.scriptReporter.isFileViewToggled()
                ? this.scriptReporter.getOrCreateRunFilesState()
                : this.getOrCreateScriptStateForTab(current);
        scriptState.init();
        // Reporter order matters because forEachOrdered keeps it: the script state first, then the
        // ProgressWatcher, then any reporters passed by the caller, such as the recurring adaptor.
        List<FileRunnerProgressReporter> reports = new ArrayList<>();
        reports.add(scriptState);
        reports.add(new ProgressWatcher(current));

        reports.addAll(Arrays.asList(reporters));

        // Several means more than one server, or one server with more than one database; for
        // example two databases on one server count as several.
        boolean severalServers = selectedServers.size() > 1
                || selectedServers.stream().anyMatch(l -> l.getDatabases().size() > 1);
        // A file list or several databases go to RunFilesInDBs. The plan type is ESTIMATED for
        // ESTIMATE mode, otherwise ACTUAL when query.queryplan is on, otherwise NONE.
        if (runFiles[1] != null || severalServers) {
            SQLOptions options = new SQLOptions.Builder().parseOnly(parseOnly)
                    .generateQueryPlan(estimatePlan ? SQLPlanType.ESTIMATED
                            : generateQueryPlan ? SQLPlanType.ACTUAL : SQLPlanType.NONE)
                    .setStopBatchesAtFirstError(ConfigHandler.getConfig()
                            .getBooleanConfigValue("query.cancel_batch_execution_on_error", false))
                    .build();
            // The state remembers the servers of a multi run; the single path below sets them back
            // to null.
            scriptState.setServers(selectedServers);
            RunFilesInDBs.run(selectedServers, (String) runFiles[0],
                    (List<File>) runFiles[1], reports, options, output);
        } else {
            scriptState.setServers(null);
            // Single path: exactly one server holding exactly one database, run on the tab's own
            // runner.
            Server server = selectedServers.get(0);
            String database = server.getDatabases().get(0);
            String script = (String) runFiles[0];
            // Only this path sets rollbackAllUncommitedTransactions(false); the tab's runner is
            // kept between runs, and preview, previewEditorRemoval and windowClosing later check
            // its open transactions.
            SQLOptions options = new SQLOptions.Builder().parseOnly(parseOnly)
                    .rollbackAllUncommitedTransactions(false)
                    .generateQueryPlan(estimatePlan ? SQLPlanType.ESTIMATED
                            : generateQueryPlan ? SQLPlanType.ACTUAL : SQLPlanType.NONE)

                    .setStopBatchesAtFirstError(ConfigHandler.getConfig()
                            .getBooleanConfigValue("query.cancel_batch_execution_on_error", false))
                    .build();
            // Stored on the state as the hard cancel: it tells every reporter the run was
            // cancelled and finished, and drops the runner so the next run creates a new one.
            Runnable hardCancel = () -> {

                reports.stream().forEachOrdered(l -> l.reportCancelled());
                reports.stream().forEachOrdered(l -> l.reportFinished());
                scriptState.setScriptRunner(null);
                LOGGER.debug("Hard cancel fired");
            };

            scriptState.setHardCancel(hardCancel);
            // Reporter protocol: reportStarted, then a server-level context without database and
            // reportServerStarted, then a context with database and script for the run itself; the
            // finally block below resets the server context, reports server finished and then
            // finished.
            reports.stream().forEachOrdered(l -> l.reportStarted(options));
            reports.stream().forEachOrdered(l -> {
                l.setRunContext(new RunContext(server, null, null, null, options, output, current));
                l.reportServerStarted();
            });
            reports.stream()
                    .forEachOrdered(l -> l.setRunContext(
                            new RunContext(server, database, null, script, options, output, current)));

            // The BackgroundRunner does the connection work and the script run, while this method
            // returns right away.
            new BackgroundRunner(() -> {

                IScriptRunner runner = null;
                try {
                    // The tab's runner is reused. With none, a new one is created for the database
                    // and stored on the state.
                    runner = scriptState.getScriptRunner();
                    if (runner == null) {

                        runner = server.getDatabase().createRunner(database, options);
                        scriptState.setScriptRunner(runner);
                    } else {
                        // An existing runner is checked for liveness behind a progress dialog; if
                        // it isn't alive, or the check doesn't complete and its default of false
                        // is kept, the old connection is closed and replaced.
                        if (!(boolean) backgroundExecute(runner::isAlive, false, "Checking db for liveness",
                                "It seems the connection associated with the window is no longer alive, "
                                        + "do you want to create a new one?",
                                "Create new")) {
                            runner.closeConnection();
                            runner = server.getDatabase().createRunner(database, options);
                            scriptState.setScriptRunner(runner);
                        }
                    }
                    // The script text is streamed to the runner, with the reporters passed as
                    // IProgressReporter.
                    runner.runScript(new StringReader(script),
                            reports.stream().map(l -> (IProgressReporter) l).collect(Collectors.toList()), options);

                } catch (Exception ex) {
                    LOGGER.error("Exception while checking", ex);
                    try {
                        reports.stream().forEach(l -> l.reportScriptFailure("Script run", null, ex, false));
                    } catch (Exception e) {
                        LOGGER.error("Error while running", e);
                    }
                    throw new RuntimeException("Exception " + ex + "occured while processing db:" + database, ex);

                } finally {
                    reports.stream().forEachOrdered(l -> {
                        l.setRunContext(new RunContext(server, null, null, null, options, output, current));
                        l.reportServerFinished();
                    });
                    reports.stream().forEachOrdered(l -> l.reportFinished());
                }
            }).execute();
        }
    }

    /**
     * Brings the combo box, tree and sqlManager in line with the databases held by the current
     * tab's state. Nothing happens when the state is missing, has no databases or already matches
     * sqlManager's current list.
     */
    private void getDatabaseInBackground() {

        try {
            List<ServerDatabase> l = getCurrentDatabase();
            if (l != null && !Objects.equals(l, sqlManager.getCurrents()) && l.size() > 0) {

                WideDropDownComboBox databaseCombobox = (view
                        .getPanel()).databaseCombobox;
                ServerDatabase anObject = l.get(0);
                DefaultComboBoxModel comboModel = ((DefaultComboBoxModel) databaseCombobox
                        .getModel());

                // Lookup based on server / database
                boolean foundDb = false;
                // Looks for the state's first database among the combo entries by equals.
                for (int i = 0; i < comboModel.getSize(); i++) {
                    final Object elementAt = comboModel.getElementAt(i);
                    if (elementAt instanceof ServerDatabase) {
                        ServerDatabase comboDb = (ServerDatabase) elementAt;
                        if (comboDb.equals(anObject)) {
                            foundDb = true;
                            break;
                        }
                    }
                }

                if (!foundDb) {
                    LOGGER.debug("Adding {}", anObject);
                    // A missing database is added: its tree node, found by id, is inserted into
                    // its parent at the last child's index, or at 0 for an empty parent; for
                    // example a parent with 4 children gets it at index 3. It is then tracked for
                    // checking and appended to the combo, and on the event thread to the
                    // change-database model.
                    DefaultMutableTreeNode t = DatabaseManager.findNode(anObject.getId());
                    if (t != null) {
                        DefaultTreeModel dm = (DefaultTreeModel) (view
                                .getPanel()).getCheckBoxTree().getModel();

                        MutableTreeNode parent = (MutableTreeNode) t.getParent();
                        dm.insertNodeInto(t, parent, parent.getChildCount() > 0
                                ? parent.getChildCount() - 1 : 0);
                        (view.getPanel()).getCheckBoxTree()
                                .addSubtreeToCheckingStateTracking(t);
                        comboModel.addElement(anObject);
                        SwingUtilities.invokeLater(() -> {
                            ChangeDatabaseModel changeModel = cdb.getModel();
                            changeModel.objects.insertRowAt(anObject, changeModel.objects.size());
                        });
                    } else {
                        LOGGER.error("Tree node not found for some reason");
                    }
                }
                // The tree checks and combo selection follow the state's databases. The combo is
                // suspended around the change, and sqlManager is updated directly, without passing
                // through preview.
                findAndSelectDatabaseNode(l);
                databaseCombobox.setSuspended(true);
                databaseCombobox.setSelectedItem(anObject);
                databaseCombobox.setSuspended(false);

                this.sqlManager.setCurrent(l);

            }
        } catch (Exception ex) {
            LOGGER.error("Exception", ex);
        }
    }

    /**
     * Registers this presenter and scriptReporter as tab listeners, configures the editor manager
     * in the background and then sets up the file table, the recents list and the initial tree.
     */
    @Override
    protected void afterObjectSet() {
        super.afterObjectSet();
        this.editorManager.addTabListener(this);
        this.editorManager.addTabListener(scriptReporter);

        DefaultListModel<TabContent> contents = new DefaultListModel<>();

        new BackgroundRunner(() -> {

            ValueHolder<Runnable> runnable = new ValueHolder<>();
            try {
                // configure may hand back a runnable through the holder, which is run on the event
                // thread once the tabbed pane has been added.
                FileUtils.displayFileMessages(this.editorManager.configure(runnable));
            } catch (Exception e) {
                LOGGER.error("Error while configuring", e);
            } finally {
                // ready is set in finally, so runs are allowed even if configuration failed.
                this.ready = true;
            }
            holder.addListener(new CardHolderChangeTracker<>() {

                @Override
                public void removedFromResurrection(TabContent element) {
                    scriptReporter.removedFromResurrection(element);
                }

                @Override
                public void onChange() {
                    // onChange is moved to the event thread because recreateContexts rewrites the
                    // Swing list model that feeds the recents list.
                    SwingUtilities.invokeLater(() -> {

                        recreateContexts(contents);
                    });
                }
            });

            JTabbedPane tabbedPane = this.editorManager.getTab();

            (view.getPanel()).innerScriptPanel.add(tabbedPane, BorderLayout.CENTER);

            SwingUtilities.invokeLater(() -> {
                if (runnable.getValue() != null) {
                    runnable.getValue().run();
                }
                recreateContexts(contents);
            });

        }).execute();

        view.fileTable.setColumnFactory(new VTableColumnFactory());

        MainPanel panel = view.getPanel();
        panel.fileScrollPane.setViewportView(panel.fileTable);
        view.fileTable.setColumnModel(model.getScriptTableModel().getTableColumnModel());
        view.fileTable.setModel(model.getScriptTableModel());
        view.fileTable.revalidate();
        view.fileTable.getModel().addTableModelListener(l -> {

            // Columns are packed only when there are rows to measure, and later, once the table has
            // taken the new rows: this listener runs before the table's own.
            if (view.fileTable.getModel().getRowCount() > 0) {
                SwingUtilities.invokeLater(view.fileTable::packAll);
            }

        });
        panel.recentList.setModel(contents);


        // The recents list is sortable and filtered by the filter text; the filter is set again on
        // every document change so the list re-filters as the user types.
        TabContentFilter filter = new TabContentFilter(panel.filterRecents);
        panel.recentList.setSortable(true);
        panel.recentList.setRowSorter(new ListSortController(contents));

        panel.recentList.setRowFilter(filter);
        panel.recentList.setCellRenderer(TabRendererSupplier.get());

        // Choosing a recent entry, through the arrow keys bound to the filter field, makes that
        // tab current in the holder.
        Runnable chooseRecentItem = () -> {
            TabContent tc = (TabContent) panel.recentList.getSelectedValue();
            if (tc != null) {
                holder.current(tc);
            }
        };
        JListUtils.bindArrowsToFilter(panel.filterRecents, panel.recentList, chooseRecentItem);

        panel.filterRecents.getDocument().addDocumentListener(new ADocumentAdapter() {

            protected void setValueFromDocument(DocumentEvent e) {
                panel.recentList.setRowFilter(filter);
            }
        });
        // The initial tree lists only enabled server configurations from the model;
        // processDatabases2 later replaces it with DatabaseManager's tree.
        SwingUtilities.invokeLater(() -> {
            panel.getCheckBoxTree().setModel(
                    new DefaultTreeModel(getTree((this.model.getServers().getValue()).stream().filter(RunnerServerConfig::isEnabled).collect(Collectors.toList()))));
            view.tree.expandAll();
        });
        // Without a configuration reload this only asks for a missing key phrase and processes the
        // databases once DatabaseManager is ready.
        reloadDBs(false);
    }

    /**
     * Rebuilds the recents list from a snapshot of the tab history, wrapping each tab in a
     * RunningTabContent that is marked running when its script state reports a run in progress.
     */
    final void recreateContexts(DefaultListModel<TabContent> contents) {

        contents.clear();
        new ArrayList<>(
                holder.historyView()).forEach(cx -> {
            RunningTabContent tr = new RunningTabContent(
                    cx);
            SQLScriptState q = scriptReporter.getCurrentState(cx);
            if (q != null) {

                if (q.isRunning()) {
                    tr.setRunning(true);
                }
            }
            contents.addElement(tr);
        });
    }

    /**
     * Root node labelled Servers with one child per given server configuration.
     */
    private TreeNode getTree(List<RunnerServerConfig> databases) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Servers");
        for (DatabaseServerConfig db : databases) {
            root.add(new DefaultMutableTreeNode(db));
        }
        return root;
    }

    /**
     * Returns {script, null} in editor mode or {null, files} in file view, or null when there is
     * nothing to run or the confirmation is declined. The checks come before the confirmation, so
     * an empty request never asks.
     */
    private Object[] getStuffToRun() {
        String script = null;
        List<File> files = null;
        if (this.scriptReporter.isFileViewToggled()) {
            files = getSelectedFiles(model.getFilesToRun());
            if (files.size() == 0) {
                JOptionPane.showMessageDialog(mainFrame, "There are no files to run");
                return null;
            }
        } else {
            script = getScriptToRun();
            if (script.isEmpty()) {
                JOptionPane.showMessageDialog(mainFrame, "There's nothing to run");
                return null;
            }
        }
        if (getConfig().getBooleanConfigValue("query.newbiemode", false)) {
            // The dialog offers OK and Cancel; OK_OPTION has the same value as YES_OPTION, so OK
            // continues and Cancel or closing returns null.
            if (JOptionPane.showConfirmDialog(mainFrame, "Are you really sure you want to run?",
                    "Confirm execution",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null) != JOptionPane.YES_OPTION) {
                return null;
            }
        }
        return new Object[]{script, files};
    }

    /**
     * Prefers the model's selected text; if that is empty but the text area still reports a
     * selection, that selection is used and logged as unsynched; otherwise the whole editor text
     * runs.
     */
    private String getScriptToRun() {
        var scriptText = model.getSelectedScript().getValue();
        if (scriptText.isEmpty()) {
            String selectedAccordingToTextArea = this.editorManager.getCurrentTab().getSelectedText();
            if (selectedAccordingToTextArea != null && selectedAccordingToTextArea.length() > 0) {
                LOGGER.error("Unsynched selection occured");
                return selectedAccordingToTextArea;
            }
            return model.getCurrentEditor().getValue().getText();
        }
        return scriptText;
    }

    /**
     * With encrypted data and no key phrase stored, the user is asked for one; a cancel or empty
     * entry aborts the whole reload, while an entered phrase forces a configuration reload.
     */
    private void reloadDBs(boolean reloadConfiguration) {
        boolean encrypted = getConfig().isEncryptedData();
        if (encrypted && getConfig().getKeypass() == null) {
            char[] pass = pass("Please enter keyphrase for your password");
            if (pass == null || pass.length == 0) {
                return;
            }
            getConfig().setKeypass(pass);
            reloadConfiguration = true;
        }
        if (reloadConfiguration) {
            // Before reloading, the current selection is saved as database ids so
            // processDatabases2 can restore it afterwards.
            if (sqlManager.getCurrents().size() > 0) {
                getConfig().setLastSelectedDatabases(
                        sqlManager.getCurrents().stream().map(ServerDatabase::getId)
                                .collect(Collectors.toList()));
            }
            // On a load error: an InvalidKeyException with encrypted data clears the stored key
            // phrase, so the next reload asks again; other errors show DatabaseManager's last
            // error message; both end by removing the wait cursor.
            dbm.loadDatabasesFromConfig(error -> {
                Exception e = (Exception) error;
                if (e instanceof InvalidKeyException && encrypted) {
                    JOptionPane.showMessageDialog(null, "Couldn't decrypt with attached key");
                    getConfig().setKeypass(null);
                } else {
                    JOptionPane.showMessageDialog(null,
                            "Error occured while loading databases: " + DatabaseManager
                                    .getLastErrorMessage());
                }
                unwind(null);
            });
        }
        // DatabaseManager.isReady is given a callback that processes the databases on the event
        // thread and prepareReload; when it returns true, processing is also scheduled here.
        final boolean ready = DatabaseManager.isReady(
                () -> SwingUtilities.invokeLater(this::processDatabases2),
                this::prepareReload);
        if (ready) {
            SwingUtilities.invokeLater(this::processDatabases2);
        }
    }

    /**
     * Blocks database changes and shows a wait cursor over the frame; unwind reverses all three
     * steps.
     */
    private void prepareReload() {
        (view.getPanel()).databaseCombobox.setEnabled(false);
        mainFrame.getGlassPane().setVisible(true);
        mainFrame.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Returns the typed characters on OK, or null on cancel or close; OK with an empty field gives
     * an empty array, which callers treat like a cancel.
     */
    private char[] pass(String input) {

        JPasswordField pf = new JPasswordField();
        int okCxl = JOptionPane.showConfirmDialog(mainFrame, pf, input,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (okCxl == JOptionPane.OK_OPTION) {
            return pf.getPassword();
        }

        return null;
    }

    /**
     * Applies freshly loaded databases: it clears the wait state, replaces the tree with
     * DatabaseManager's root and fills the combo with a placeholder followed by every server
     * database.
     */
    void processDatabases2() {

        unwind(null);
        String error = DatabaseManager.getLastErrorMessage();

        JCheckBoxTree checkBoxTree = (view.getPanel()).getCheckBoxTree();
        checkBoxTree.setModel(new DefaultTreeModel(DatabaseManager.getRoot()));

        List<ServerDatabase> dbs2 = new ArrayList<>();
        // The placeholder has no Database; selectDbFromCombo ignores it and
        // findAndSelectDatabaseNode leaves the tree alone for it.
        dbs2.add(new ServerDatabase(null, "(Choose database)"));
        dbs2.addAll(DatabaseManager.getServerDatabases());
        (view.getPanel()).databaseCombobox
                .setModel(new DefaultComboBoxModel<>(dbs2.toArray()));
        // Drop-down text is database then server label with surrounding spaces; for example
        // database sales on server label prod gives " sales prod ", and the placeholder gives "
        // (Choose database)  ".
        view.getPanel().databaseCombobox.adjustDropDownMenuWidth(l -> {
            if (l == null) {
                return "";
            }
            ServerDatabase db = (ServerDatabase) l;
            String serverString = db.getDb() == null
                    ? " "
                    : db.getDb().getLabel() + " ";

            return " " + db.getDatabase() + " " + serverString;
        });
        SwingUtilities.invokeLater(view.tree::expandAll);

        // The selection is restored from the saved ids, and ids no longer found are dropped. Only
        // then is onceLoaded set and the current tab re-activated, so a tab's stored db_string is
        // applied after the restored selection.
        new BackgroundRunner(() -> {
            cdb.setObject(new DbHolder(dbs2));
            // The selection is made on the EDT, where the tabs are activated, so a restored tab
            // activated meanwhile is not overridden.
            SwingUtilities.invokeLater(() -> {
                this.sqlManager.setCurrent(getConfig().getLastSelectedDatabases().stream()
                        .map(s -> DatabaseManager.findDb(s)).filter(Objects::nonNull)
                        .collect(Collectors.toList()));
                onceLoaded = true;
                newActive(editorManager.currentTab());
            });

        }).execute();

        // A non-empty load error from DatabaseManager is shown in an info-level error pane on the
        // event thread.
        if (error.length() > 0) {
            SwingUtilities.invokeLater(
                    () -> JXErrorPane.showDialog(view.getPanel(),
                            new ErrorInfo("Error", "Error while loading databases", error, null, null,
                                    Level.INFO, null)));
        }
    }

    /**
     * Undoes prepareReload: hides the glass pane, restores the default cursor and re-enables the
     * combo.
     */
    void unwind(Exception e) {
        mainFrame.getGlassPane().setVisible(false);
        mainFrame.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        view.getPanel().databaseCombobox.setEnabled(true);
    }

    /**
     * False until processDatabases2 has restored the last selection once; until then newActive
     * keeps a tab's db_string for a later activation.
     */
    private boolean onceLoaded = false;

    /**
     * Mirrors a database list in the check-box tree. An empty list unchecks everything, and a lone
     * placeholder without Database leaves the tree as it is. Otherwise all checks are reset, the
     * given databases are checked by id, and a single database is scrolled into view.
     */
    void findAndSelectDatabaseNode(List<? extends ServerDatabase> d) {
        JCheckBoxTree checkBoxTree = (view.getPanel()).getCheckBoxTree();
        if (d.size() == 0) {
            checkBoxTree.quickResetAllChecks();
            return;
        }
        if (d.size() == 1 && d.get(0).getDb() == null) {
            return;
        }
        List<TreePath> tps = d.stream().filter(Objects::nonNull).map(q -> DatabaseManager.findDbTreePath(q.getId()))
                .collect(Collectors.toList());
        checkBoxTree.quickResetAllChecks();
        checkBoxTree.setCheckStatus(tps, true);

        if (tps.size() > 0 && d.size() == 1) {
            checkBoxTree.scrollPathToVisible(tps.get(tps.size() - 1));
        }
    }

    /**
     * Handles a combo choice on the event thread. The placeholder and null are ignored, and if
     * preview vetoes, the combo is set back to sqlManager's current database.
     */
    void selectDbFromCombo() {

        ServerDatabase db = (ServerDatabase) view.getPanel().databaseCombobox.getSelectedItem();
        if (db != null && db.getDb() != null) {

            SwingUtilities.invokeLater(() -> {
                if (!preview(Arrays.asList(db))) {
                    view.getPanel().databaseCombobox.setSelectedItem(sqlManager.getCurrent());
                    return;
                }
                sqlManager.setCurrent(db);
            });
        }

    }

    /**
     * Null when the current tab has no script state yet, which callers treat as no databases.
     */
    private List<ServerDatabase> getCurrentDatabase() {
        SQLScriptState state = this.scriptReporter
                .getCurrentState(editorManager.currentTab());
        if (state == null) {
            return null;
        }
        return state.getCurrentDatabases();
    }

    /**
     * A SQLException gives null, which preview treats as a reason to check the connection again.
     */
    private String getDatabase(IScriptRunner runner) {
        try {
            return runner.getCurrentDatabase();
        } catch (SQLException se) {
            LOGGER.error("Failed getting db", se);
            return null;
        }
    }

    private void expandTree() {
        JCheckBoxTree checkBoxTree = (view.getPanel()).getCheckBoxTree();
        for (int i = 0; i < checkBoxTree.getRowCount(); i++) {
            checkBoxTree.expandRow(i);
        }
        checkBoxTree.revalidate();
        checkBoxTree.repaint();
    }

    /**
     * Only checked entries of the file list are returned, as File objects built from their paths.
     */
    private List<File> getSelectedFiles(IListProperty<FileToRun> filesToRun) {

        List<FileToRun> value = filesToRun.getValue();
        return value.stream().filter(FileToRun::isChecked).map(l -> new File(l.getPath()))
                .collect(Collectors.toList());
    }

    /**
     * Groups the current databases by their server's unique provider name; for example A/db1,
     * A/db2 and B/db1 give two servers, A with db1 and db2 and B with db1. HashMap values give no
     * fixed order.
     */
    private List<Server> getSelectedServers() {
        Map<String, Server> servers = new HashMap<>();
        this.getLastSelectedDbs().stream().forEach(l -> {
            servers.computeIfAbsent(l.getDb().getUniqueProviderName(),
                    q -> new Server(l.getDb(), new ArrayList<>())).getDatabases().add(l.getDatabase());
        });
        return servers.values().stream().collect(Collectors.toList());
    }

    /**
     * Collects every ServerDatabase user object found on any node along each checked path.
     */
    private List<ServerDatabase> getSelectedDatabases(TreePath[] treePaths) {

        List<ServerDatabase> db = new ArrayList<>();
        for (TreePath path : treePaths) {
            for (Object p : path.getPath()) {
                DefaultMutableTreeNode o = (DefaultMutableTreeNode) p;

                if (o.getUserObject() instanceof ServerDatabase) {

                    db.add((ServerDatabase) o.getUserObject());
                }
            }
        }
        return db;

    }

    private List<? extends ServerDatabase> getLastSelectedDbs() {
        return this.sqlManager.getCurrents();
    }

    @Override
    public void runSQL(String sql) {
        runQuery(sql);
    }

    /**
     * A null command, which comes from a failed temporary file, aborts; otherwise the command runs
     * with text or table output as the tool asks, skipping the output dialog.
     */
    public void runSQLTool(SQLTool sqltool) {
        String commandFromTool = buildCommandFromTool(sqltool);
        if (commandFromTool == null) {
            return;
        }
        runQuery(commandFromTool,
                sqltool.isTextmode() ? OutputBuilder.toText() : OutputBuilder.toTable());
    }

    private static Config getConfig() {
        return ConfigHandler.getConfig();
    }

    private String buildCommandFromTool(SQLTool sqltool) {
        return getCommandFromString(sqltool.getCommand());
    }

    /**
     * Expands the placeholders in a tool command from the current tab. The path placeholders are
     * only replaced when the tab is a file, so elsewhere they stay literal; for a file
     * /home/u/a.sql, fullpath is that path, filename is a.sql and dirpath is /home/u.
     */
    private String getCommandFromString(String template) {

        String command = template;

        TabContent tc = editorManager.currentTab();
        if (tc.isAFile()) {
            command = command.replace("${fullpath}", tc.getFileName());
            command = command.replace("${filename}", Paths.get(tc.getFileName()).getFileName().toString());
            command = command.replace("${dirpath}", Paths.get(tc.getFileName()).getParent().toString());
        }
        // ${selected} falls back to the token at the cursor when nothing is selected, while
        // ${onlyselected} becomes empty then.
        command = command.replace("${selected}", model.getSelectedScript().getValue().isEmpty()
                ? model.getCursorToken().getValue() : model.getSelectedScript().getValue());
        command = command.replace("${onlyselected}",
                model.getSelectedScript().getValue().isEmpty() ? ""
                        : model.getSelectedScript().getValue());

        command = command.replace("${alltext}", this.model.getCurrentEditor().getValue().getText());

        // Do this last
        if (command.contains("${windowcontentfile}")) {
            try {
                // The editor's current text is written in the tab's encoding to a temporary file
                // named after the tab title, and that file's absolute path goes into the command;
                // an IOException shows an error and returns null.
                File tempFile = File.createTempFile(tc.getTitle(), null);
                com.torvirix.fileutils.FileUtils.writeFile(tempFile, tc.getEncoding(),
                        this.model.getCurrentEditor().getValue().getText());
                command = command.replace("${windowcontentfile}", tempFile.getAbsolutePath());

            } catch (IOException e) {
                new Feedback().showError(mainFrame, "Error creating command",
                        "While creating temporary file, an error occured", e);
                return null;
            }
        }
        return command;
    }

    /**
     * A new tab takes the server colour of the first database in the current tab's state, or no
     * colour when that state has no databases.
     */
    @Override
    public void editorAdded(TabContent tc) {
        List<ServerDatabase> dbs = getCurrentDatabase();
        if (dbs != null && dbs.size() > 0) {
            Color serverColor = ((DatabaseFromConfig) dbs.get(0).getDb()).getConfig().getServerColor();
            this.editorManager.setTabColor(tc, serverColor);

        } else {
            this.editorManager.setTabColor(tc, null);
        }
    }

    @Override
    public void newActive(TabContent tc) {
        // Applies a tab's stored database on activation, runs a pending script from newScriptRun,
        // updates the lock state and syncs the selection from the tab's state.
        SQLScriptState state = getOrCreateScriptStateForTab(tc);
        ServerDatabase sd = (ServerDatabase) tc.getStateValue(STATE_KEY_FOR_CURRENT_DB);
        String sdString = (String) tc.getStateValue(STATE_KEY_FOR_CURRENT_DB_STRING);
        // The db_string value is resolved by id. It is kept for a later activation until the
        // loaded databases and the last selection are applied or the tab already has a runner, so a
        // restored tab still gets its database after the last selected one.
        if (sdString != null) {
            sd = DatabaseManager.findDb(sdString);
            if(onceLoaded || state.getScriptRunner() != null) {
                System.out.println("Removing: " + sdString);
                tc.setStateValue(STATE_KEY_FOR_CURRENT_DB_STRING, null);    
            } else {
                System.out.println("Keepin': " + sdString);
            }
        }
        // A stored database is applied only when the tab has no runner yet; a tab with an open
        // connection keeps its own. In sticky-server mode the state also keeps that server, and
        // the stored object is cleared either way.
        if (sd != null) {
            if (state.getScriptRunner() == null) {
                this.sqlManager.setCurrent(sd);
                if (isStickyServer()) {
                    state.setServers(Arrays.asList(new Server(sd)));
                }
            }
            tc.setStateValue(STATE_KEY_FOR_CURRENT_DB, null);
        }
        // The runScript flag is cleared before the run so activating the tab again doesn't repeat
        // it; the content only runs when a database is known.
        if (tc.getStateValue("runScript") != null) {
            tc.setStateValue("runScript", null);
            if (sd != null) {
                this.sqlManager.setCurrent(sd);
                runQuery(tc.getContent());
            }

        }
        enableDatabaseChanges(state);

        // Only a state with a runner or remembered servers drives the combo and tree; a fresh tab
        // leaves the current selection alone.
        if (this.scriptReporter.getCurrentState()
                .filter(s -> s.getScriptRunner() != null || s.getServers() != null)
                .isPresent()) {
            this.getDatabaseInBackground();
        }
    }

    private Boolean isStickyServer() {
        return getConfig().isStickyServer();
    }

    /**
     * With a null state the current tab's state is used. Database changes through the combo, tree
     * and change-database action are locked while that state is running or has a recurring run.
     */
    private void enableDatabaseChanges(SQLScriptState state) {
        Optional<SQLScriptState> ss = state != null
                ? Optional.of(state)
                : this.scriptReporter
                .getCurrentState();
        ss.ifPresent(x -> {
            boolean isRunning = x.isRunning();
            boolean isRecurring = x.getRecurringState() != null;
            boolean changeable = !isRunning && !isRecurring;
            view.getPanel().databaseCombobox.setEnabled(changeable);
            view.tree.setEnabled(changeable);
            changeDbAction.setEnabled(changeable);
        });

        SwingUtilities.invokeLater(() -> {

            view.getPanel().recentList.revalidate();
            view.getPanel().recentList.repaint();
        });
    }

    private SQLScriptState getOrCreateScriptStateForTab(TabContent tc) {
        return this.scriptReporter.getOrCreateState(tc);
    }

    @Override
    public SQLScriptState getForTab(TabContent tc) {
        return this.scriptReporter.getCurrentState(tc);
    }

    /**
     * Mirrors a new sqlManager selection on the event thread. A non-empty list selects the combo
     * entry, checks the tree, selects the change-database model, and sets the title, an opaque
     * status bar and the tab in the server colour.
     */
    @Override
    public void newDatabase(List<ServerDatabase> bases, ServerDatabase sb) {
        SwingUtilities.invokeLater(() -> {
            if (bases.size() > 0) {
                view.getPanel().databaseCombobox.setSuspended(true);
                view.getPanel().databaseCombobox.setSelectedItem(sb);
                view.getPanel().databaseCombobox.setSuspended(false);

                findAndSelectDatabaseNode(bases);
                cdb.getModel().objectsModel.setSelectedItem(sb);

                if (sb == null) {
                    LOGGER.error("sb is null");
                } else if (sb.getDb() == null) {
                    LOGGER.error("sb db is null");
                } else {
                    mainFrame.setTitle("FileRunner -" + sb.getLabel());
                    view.getPanel().statusBar.setOpaque(true);
                    Color serverColor = ((DatabaseFromConfig) sb.getDb()).getConfig().getServerColor();
                    view.getPanel().statusBar.setBackground(serverColor);
                    view.getPanel().statusBar.repaint();
                    this.editorManager.setTabColor(this.editorManager.currentTab(), serverColor);
                    this.status.addMessage(
                            getColorBlob(sb.getDatabase(), (DatabaseFromConfig) sb.getDb()), "CurrentDb");
                }
            } else {
                mainFrame.setTitle("FileRunner");
                this.status.removeMessage("CurrentDb");
                view.tree.quickResetAllChecks();
                if (sb != null) {
                    Color serverColor = ((DatabaseFromConfig) sb.getDb()).getConfig().getServerColor();
                    view.getPanel().statusBar.setBackground(serverColor);
                    view.getPanel().statusBar.setOpaque(false);
                    this.editorManager.setTabColor(this.editorManager.currentTab(), serverColor);
                } else {
                    this.editorManager.setTabColor(this.editorManager.currentTab(), null);
                }
            }
            updateExecuteButton();
        });

    }

    /**
     * Builds an HTML span with the server colour as background, white text on dark colours and the
     * database name in bold; without a colour the plain name is returned.
     */
    private String getColorBlob(String db, DatabaseFromConfig config) {
        Color c = config.getConfig().getServerColor();
        if (c != null) {
            return "<span bgcolor=" + ColorUtils.hexOfColor(c)
                    + (ColorUtils.isDark(c) ? " color=white" : "") + ">" +
                    "&nbsp;&nbsp;&nbsp;Database: &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b> " +
                    db + "</b>" + "&nbsp;&nbsp;&nbsp;</span>";
        }
        return db;
    }

    /**
     * Decides whether a new selection may replace the current one, and adapts the tab's connection
     * to it. An empty list or a missing current state accepts at once, and a running state vetoes.
     */
    @Override
    public boolean preview(List<ServerDatabase> databases) {
        Optional<SQLScriptState> stateX = this.scriptReporter.getCurrentState();
        if (databases.size() == 0 || !stateX.isPresent()) {
            return true;
        }
        SQLScriptState state = stateX.get();
        if (state.isRunning()) {
            return false;
        }
        // Without a runner nothing needs to change; in sticky-server mode the state remembers the
        // new servers, and the change is accepted.
        IScriptRunner sr = state.getScriptRunner();
        if (sr == null) {
            if (isStickyServer()) {
                state.setServers(databases.stream().map(Server::new).collect(Collectors.toList()));
            }
            return true;
        }
        // With a runner, remembered servers are cleared. Several databases can't share the tab's
        // connection, so it is closed, after a confirmation only when transactions are open;
        // declining vetoes the change.
        state.setServers(null);
        boolean preview = true;
        if (databases.size() > 1) {
            int result = sr.openTransactions() == 0 ? JOptionPane.YES_OPTION
                    : JOptionPane.showConfirmDialog(mainFrame,
                    "You're selecting multiple database but the window has an active transaction. "
                            + "This will lose your original connection, do you want to proceed?",
                    "Changing servers", JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                sr.closeConnection();
                state.setScriptRunner(null);
            } else {
                preview = false;
            }
        } else {
            // Single database selected
            ServerDatabase db = databases.get(0);
            // A config wrapper is unwrapped so it can be compared with the runner's own database
            // object.
            Database newServer = db.getDb();
            if (newServer instanceof DatabaseFromConfig) {
                newServer = ((DatabaseFromConfig) newServer)
                        .getDb();
            }
            boolean needToCheckConnection = true;
            // For the same server the database is switched in place. For example, a runner on
            // server X in database a and a choice of X/b gives changeDatabase("b") with no prompt
            // and no reconnect; an unknown current database or a failed switch falls back to
            // reconnecting.
            if (Objects.equals(sr.getDatabase(), newServer)) {
                needToCheckConnection = false;
                String database = this.getDatabase(sr);
                if (database == null) {
                    needToCheckConnection = true;
                } else {
                    if (!db.getDatabase().equals(database)) {
                        LOGGER.debug("Diff between db and arg db: {}, sr db:{}",
                                db.getDatabase(), database);
                        try {
                            sr.changeDatabase(db.getDatabase());
                        } catch (SQLException e) {
                            JOptionPane.showMessageDialog(mainFrame,
                                    String.format("Exception %s occured when changing database", e.getMessage()));
                            needToCheckConnection = true;
                        }
                    }
                }
            }
            if (needToCheckConnection) {
                // With no open transactions the reconnect is accepted without asking. Otherwise any
                // answer but Yes vetoes the change.
                int result = sr.openTransactions() == 0 ? JOptionPane.YES_OPTION
                        : JOptionPane.showConfirmDialog(mainFrame,
                        "You're changing servers but the window has an active transaction. "
                                + "This will lose your original connection, do you want to proceed?",
                        "Changing servers", JOptionPane.YES_NO_OPTION);
                if (result == JOptionPane.YES_OPTION) {
                    sr.closeConnection();
                    state.setScriptRunner(null);
                    if (isStickyServer()) {
                        state.setServers(databases.stream().map(Server::new).collect(Collectors.toList()));
                    }
                } else {
                    preview = false;
                }
            }
        }
        return preview;
    }

    /**
     * Runs the supplier behind UIBackgroundRunner's progress UI and returns what it produced; if
     * the supplier never sets the holder, the given default comes back.
     */
    private <E> E backgroundExecute(ThrowingSupplier<E> supplier, E defaultValueIfCancel, String title, String label,
                                    String cancelButtonText) {
        ValueHolder<E> v = new ValueHolder<>(defaultValueIfCancel);
        UIBackgroundRunner.execute(mainFrame, () -> v.setValue(supplier.get()), title, label,
                cancelButtonText);
        return v.getValue();
    }

    /**
     * A tab may close unless it has a run going or scheduled, or its runner has open transactions;
     * each veto explains itself in a message.
     */
    @Override
    public boolean previewEditorRemoval(TabContent tc, ITabEditor rx) {
        SQLScriptState state = this.scriptReporter.getCurrentState(tc);
        if (state == null) {
            return true;
        }
        IScriptRunner runner = state.getScriptRunner();
        if (state.isRunning() || state.getRecurringState() != null) {
            JOptionPane.showMessageDialog(mainFrame,
                    "Can't close the tab because a query is running or there's one scheduled. Stop all tasks first");
            return false;
        }
        if (runner != null && runner.openTransactions() != 0) {
            JOptionPane.showMessageDialog(mainFrame,
                    "Can't close the tab because you have some open transactions, rollback or commit them first");
            return false;
        }
        return true;
    }

    /**
     * Switches stored passwords between encrypted and plain: encrypted data is decrypted,
     * otherwise a key phrase is asked for and used to encrypt; a cancel or empty phrase changes
     * nothing.
     */
    public void reCrypt() {
        if (getConfig().isEncryptedData()) {
            DatabaseManager.decrypt();
        } else {
            char[] pass = pass("Please enter keyphrase for your password");
            if (pass == null || pass.length == 0) {
                return;
            }
            getConfig().setKeypass(pass);
            DatabaseManager.encrypt(false);
        }
    }

    /**
     * Clears the current tab's result presentation and then switches the reporter's toggled view
     * off if it is on.
     */
    public void clearCurrentTabResults() {
        this.scriptReporter.getCurrentState()
                .ifPresent(s -> {
                    s.getResultSetPresenter().clearPresentation(false);
                });
        if (this.scriptReporter.isToggled()) {
            this.scriptReporter.toggle(false);
        }
    }

    /**
     * Confirms exit step by step: unsaved file tabs first, then running tabs and tabs with open
     * transactions. Declining either stops the exit, and the first step also brings the first
     * unsaved tab to the front.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        List<TabContent> tcs = this.editorManager.getDirtyTabContents().stream()
                .filter(TabContent::isAFile).collect(Collectors.toList());
        if (tcs.size() > 0) {
            String files = "";
            // At most ten names are joined with newlines; get() has a value because the list is
            // not empty, and "Example(s):" appears only when there are more than ten.
            files = tcs.stream().limit(10).map(TabContent::getFileName).reduce((first, second) -> {
                return first + "\n" + second;
            }).get();

            int res = JOptionPane.showConfirmDialog(mainFrame,
                    "There are " + tcs.size() + " changed files. "
                            + (tcs.size() > 10 ? "Example(s):" : "") + "\n"
                            + files + ". \n"
                            + "The changes will be lost, do you want to exit anyway?",
                    "Exit without saving", JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.NO_OPTION || res == JOptionPane.CLOSED_OPTION
                    || res == JOptionPane.CANCEL_OPTION) {
                holder.current(tcs.get(0));
                return;
            }

        }

        int running = 0;
        int openTrans = 0;

        // Counts over a snapshot of the tab history; open transactions are only counted on runners
        // that are not running, so no tab is counted twice.
        for (TabContent tc : new ArrayList<>(holder.historyView())) {
            SQLScriptState currentState = getForTab(tc);
            if (currentState != null) {
                if (currentState.isRunning()) {
                    running++;
                }
                IScriptRunner scriptRunner = currentState.getScriptRunner();
                if (scriptRunner != null && !currentState.isRunning()) {
                    if (scriptRunner.openTransactions() > 0) {
                        openTrans++;
                    }
                }

            }
        }
        if (running > 0 || openTrans > 0) {
            int res = JOptionPane.showConfirmDialog(mainFrame,
                    String.format(
                            "There are windows that are running (%d) or have open transactions (%d), do you wanna exit anyway?",
                            running, openTrans),
                    "Exit anyway", JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.NO_OPTION || res == JOptionPane.CLOSED_OPTION
                    || res == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }

        // Settings are saved before disposing, and any error there is ignored so the window still
        // closes; disposing leads to windowClosed.
        try {
            this.editorManager.saveSettings();
        } catch (Exception e1) {
        }

        e.getWindow().dispose();
    }

    /**
     * Shuts down the instance activation handler and ends the JVM once the window has closed.
     */
    @Override
    public void windowClosed(WindowEvent e) {
        InstanceActivationHandler.shutdown();
        System.exit(0);
    }

    /**
     * Reporter added to every single-database and multi-database run; it refreshes the database
     * lock state and the recents list at the start and the end of a run.
     */
    private class ProgressWatcher extends ProgressReportedAdaptor {

        private final TabContent current;

        public ProgressWatcher(TabContent current) {
            this.current = current;
        }

        @Override
        public void reportStarted(SQLOptions options) {
            enableDatabaseChanges(null);

            SwingUtilities.invokeLater(() -> recreateContexts(
                    (DefaultListModel<TabContent>) view.getPanel().recentList.getModel()));
        }

        @Override
        public void reportFinished() {
            // When the finished run's tab is still current, the selection is synced from its
            // state; errors are shown in a dialog, and the recents list is rebuilt in every case.
            enableDatabaseChanges(null);
            try {

                if (current.equals(editorManager.currentTab())) {
                    getDatabaseInBackground();
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(mainFrame,
                        "Exception occured while fetching db status:" + e.getMessage());
            } finally {

                SwingUtilities.invokeLater(() -> recreateContexts(
                        (DefaultListModel<TabContent>) view.getPanel().recentList.getModel()));
            }
        }
    }

}
