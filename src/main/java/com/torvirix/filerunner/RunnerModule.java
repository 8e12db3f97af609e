/*
 * Guice module that binds the application's interfaces to their implementations, most of them in
 * singleton scope. It also collects pluggable sets: five export actions, two tab-content listeners
 * and one editor resource. It builds a map of job-server managers with a single "MSSQL" entry.
 * Provider methods supply the named main frame, the main tabbed pane, the tab card holder and
 * shared lookup maps. Main creates the injector in PRODUCTION stage, where Guice builds singletons
 * eagerly, so the constructors of these classes run during startup.
 */
package com.torvirix.filerunner;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.torvirix.filerunner.completion.CompletionManager;
import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.core.Feedback;
import com.torvirix.filerunner.core.IFeedback;
import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.export.csv.CsvExportAction;
import com.torvirix.filerunner.export.excel.ExcelAction;
import com.torvirix.filerunner.export.inserts.IScripter;
import com.torvirix.filerunner.export.inserts.ScriptExportAction;
import com.torvirix.filerunner.export.inserts.Scripter;
import com.torvirix.filerunner.export.json.JsonExportAction;
import com.torvirix.filerunner.export.xml.XMLExportAction;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.ISQLManager;
import com.torvirix.filerunner.sql.edit.IEditor;
import com.torvirix.filerunner.sql.edit.ParserEditor;
import com.torvirix.filerunner.sql.sqlserver.TSQLFoldParser;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJobManager;
import com.torvirix.filerunner.view.EditorManager;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.IEditorResource;
import com.torvirix.filerunner.view.IQueryActionHolder;
import com.torvirix.filerunner.view.IStatusUpdater;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.MainPanel;
import com.torvirix.filerunner.view.RunnerPresenter;
import com.torvirix.filerunner.view.StatusUpdater;
import com.torvirix.filerunner.view.TabContentCellRenderer;
import com.torvirix.filerunner.view.changedb.ChangeDatabasePreviewer;
import com.torvirix.filerunner.view.core.Cleanuper;
import com.torvirix.filerunner.view.core.ITableSerializer;
import com.torvirix.filerunner.view.core.IWindowState;
import com.torvirix.filerunner.view.core.TableSerializer;
import com.torvirix.filerunner.view.jobs.IJobServerManager;
import com.torvirix.filerunner.view.menu.MenuBuilder;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.export.scripter.IScriptOutputPresenter;
import com.torvirix.filerunner.view.results.export.scripter.ScriptOutputPresenter;
import com.torvirix.filerunner.view.rsyntaxtextarea.completion.DefaultPopupHandler;
import com.torvirix.filerunner.view.rsyntaxtextarea.completion.IPopupHandler;
import com.torvirix.filerunner.view.runners.IRunningState;
import com.torvirix.filerunner.view.runners.SQLScriptReporter;
import com.torvirix.filerunner.view.tabs.IFilePicker;
import com.torvirix.filerunner.view.tabs.ITabManagerSwitcher;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabContentEditorListener;
import com.torvirix.filerunner.view.tabs.TabContentOffloader;
import com.torvirix.filerunner.view.tabs.TabManager;
import com.torvirix.filerunner.view.tabs.TabManagerSwitcher;
import com.torvirix.filerunner.view.tabs.TextFilePicker;
import com.torvirix.fileutils.FileWatcher;
import com.torvirix.fileutils.FileWatcherService;
import com.siggemannen.core.Tuple;
import com.siggemannen.view.DnDTabbedPane;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunnerModule extends AbstractModule {

	public static final String MAIN_FRAME = "mainFrame";
	public static final String EXIT_LISTENER = "exitListener";
	public static final String MAIN_TAB = "mainTab";
	public static final String MODEL_REPOSITORY = "model_repository";
	public static final String TABCONTENT_RENDERER = "tabContentRenderer";
	private static final Logger LOGGER = LoggerFactory.getLogger(RunnerModule.class);

	@Override
	protected void configure() {
		LOGGER.info("start bind");
		bind(MenuBuilder.class).in(Singleton.class);
		bind(IEditorManager.class).to(EditorManager.class).in(Singleton.class);
		// Unscoped, so each injection point gets a new DefaultPopupHandler.
		bind(IPopupHandler.class).to(DefaultPopupHandler.class);
		bind(ListCellRenderer.class).annotatedWith(Names.named(TABCONTENT_RENDERER))
				.to(TabContentCellRenderer.class).in(Singleton.class);
		// The provider is created once, while configure runs, and that same instance is injected
		// everywhere.
		bind(DefaultCompletionProvider.class).toInstance(CompletionManager.createProvider());
		// RunnerPresenter is also the target for ISQLManager, IQueryActionHolder and one of the
		// TabContentEditorListener bindings below.
		bind(ChangeDatabasePreviewer.class).to(RunnerPresenter.class).in(Singleton.class);
		bind(IFeedback.class).to(Feedback.class).in(Singleton.class);
		bind(IFilePicker.class).to(TextFilePicker.class).in(Singleton.class);
		bind(ITabManagerSwitcher.class).to(TabManagerSwitcher.class).in(Singleton.class);
		bind(IStatusUpdater.class).to(StatusUpdater.class).in(Singleton.class);
		bind(ISQLManager.class).to(RunnerPresenter.class).in(Singleton.class);
		bind(IRunningState.class).to(SQLScriptReporter.class).in(Singleton.class);
		bind(IEditor.class).to(ParserEditor.class).in(Singleton.class);
		// TabManager acts as the Provider for Consumer<File>; with singleton scope, its result is
		// obtained once and reused.
		bind(new TypeLiteral<Consumer<File>>() {
		}).toProvider(TabManager.class).in(Singleton.class);
		// Untargeted and unscoped here, so Guice builds DatabaseManager from its own injectable
		// constructor.
		bind(DatabaseManager.class);
		// Unscoped in this module; mainFrame also asks for a Cleanuper directly to use as its
		// window listener.
		bind(IWindowState.class).to(Cleanuper.class);
		bind(IScriptOutputPresenter.class).to(ScriptOutputPresenter.class).in(Singleton.class);
		bind(IScripter.class).to(Scripter.class).in(Singleton.class);
		bind(IQueryActionHolder.class).to(RunnerPresenter.class).in(Singleton.class);
		bind(ITableSerializer.class).to(TableSerializer.class).in(Singleton.class);
		// Injecting Set<ExportAction> gives all five actions; Guice keeps the set in binding
		// order, so reordering these lines changes the iteration order.
		final Multibinder<ExportAction> actions = Multibinder.newSetBinder(binder(),
				ExportAction.class);
		actions.addBinding().to(ExcelAction.class);
		actions.addBinding().to(CsvExportAction.class);
		actions.addBinding().to(XMLExportAction.class);
		actions.addBinding().to(JsonExportAction.class);
		actions.addBinding().to(ScriptExportAction.class);

		// Set<TabContentEditorListener> holds both the presenter and the editor manager.
		final Multibinder<TabContentEditorListener> tabListeners = Multibinder
				.newSetBinder(binder(), TabContentEditorListener.class);
		tabListeners.addBinding().to(RunnerPresenter.class);
		tabListeners.addBinding().to(EditorManager.class);

		final Multibinder<IEditorResource> resources = Multibinder.newSetBinder(binder(),
				IEditorResource.class);

		// TSQLFoldParser is the only IEditorResource; Main also fetches it directly and registers
		// it with FoldParserManager.
		resources.addBinding().to(TSQLFoldParser.class);

		// Injecting Map<String, IJobServerManager> yields the entries keyed by name; a second
		// binding for "MSSQL" would make injector creation fail.
		final MapBinder<String, IJobServerManager> jobServerManagerBinder = MapBinder.newMapBinder(
				binder(), new TypeLiteral<String>() {
				}, new TypeLiteral<IJobServerManager>() {
				});
		jobServerManagerBinder.addBinding("MSSQL").to(SQLServerJobManager.class);
		LOGGER.info("finish bind");
	}

	@Provides
	@Singleton
	@Named(MAIN_FRAME)
	JFrame mainFrame(MainPanel panel, Cleanuper listener) {
		final JFrame f = new JFrame("FileRunner");

		f.setIconImages(Arrays.asList(IconUtils.getIcon("flash.png").getImage(), IconUtils.getSmallIcon("flash.png").getImage()));
		f.add(panel);
		// Stops the frame from consuming Tab and Shift+Tab for focus traversal.
		f.setFocusTraversalKeysEnabled(false);
		final Config config = ConfigHandler.getConfig();
		f.setExtendedState(config.getBooleanConfigValue("viewConfig.maximizedState", true) ? Frame.MAXIMIZED_BOTH
				: Frame.NORMAL);

		// pack comes before setLocationRelativeTo because centering needs the packed size.
		f.pack();
		f.setLocationRelativeTo(null);
		// Closing the window does nothing by itself; the close is handled by window listeners such
		// as this Cleanuper and the presenter that Main adds.
		f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		f.addWindowListener(listener);
		return f;
	}

	@Provides
	@Singleton
	@Named(MAIN_TAB)
	DnDTabbedPane mainTabPane() {
		return new DnDTabbedPane();
	}

	@Provides
	@Singleton
	CardHolder<TabContent> getHolder() {
		// One CardHolder shared by every injection point, created with the given capacity value
		// and a TabContentOffloader.
		return new CardHolder<TabContent>(30, new TabContentOffloader());
	}

	@Provides
	@Singleton
	@Named(MODEL_REPOSITORY)
	Map<String, IResultSetTable> getModelRepository() {
		return new HashMap<>();
	}

	@Provides
	@Singleton
	public Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> getCompletionMap() {
		return new HashMap<>();
	}

	@Provides
	@Singleton
	public FileWatcherService getFileWatcherService() {
		// One FileWatcher instance backs FileWatcherService for the whole application.
		return new FileWatcher();
	}

}
