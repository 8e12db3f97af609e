/*
 * Singleton that keeps one SQLScriptState per editor tab plus one shared file-run state, and shows
 * the state that belongs to the visible window. fileViewToggled selects which of the two is
 * current for lookups, toggling and repainting, and currentContent marks the active tab. Script
 * execution calls the package-private report methods, which update the state and its result
 * presenter and then queue repaintInner on the Swing event thread. repaintInner updates the shared
 * RunnerView and the run, cancel and validate actions only when the state belongs to the visible
 * window. toggle wraps the editor panel or the file panel in a split pane together with the
 * results view.
 */
package com.torvirix.filerunner.view.runners;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.Server;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.IQueryActionHolder;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.MainPanel;
import com.torvirix.filerunner.view.RunnerView;
import com.torvirix.filerunner.view.core.ComponentUtils;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.InlineResultView;
import com.torvirix.filerunner.view.results.ResultSetData;
import com.torvirix.filerunner.view.results.ResultTableHandler;
import com.torvirix.filerunner.view.tabs.ITabManagerSwitcher;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.siggemannen.backgroundrunner.BackgroundRunner;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SQLScriptReporter implements IRunningState
{
    /**
     * Created lazily by getOrCreateRunFilesState with no tab content; it is the current state
     * whenever fileViewToggled is true.
     */
    private SQLScriptState fileRunState;

    /**
     * Output-pane flags, one for the tab view and one for the file view; the view-output action
     * reads the flag of whichever view is active.
     */
    private boolean resultShown = false;

    private boolean resultShownFile = false;

    /**
     * True while the file runner card is shown; it decides whether getCurrentState, toggle and
     * repaintInner work on fileRunState or on the per-tab map.
     */
    private boolean fileViewToggled = false;

    private final Action viewOutputAction;

    private final RunnerView view;

    /**
     * Entries are created by getOrCreateState and, in this class, removed only by
     * removedFromResurrection.
     */
    private final Map<TabContent, SQLScriptState> state = new HashMap<>();

    private final IQueryActionHolder runnerPresenter;

    /**
     * Active tab, set by newActive, and by getOrCreateState while no tab has been activated yet.
     */
    private TabContent currentContent = null;

    private final ITabManagerSwitcher switcher;

    private final ResultTableHandler resultHandler;

    private final JFrame mainFrame;

    /**
     * These status labels are created once and handed to the view again on every repaint.
     */
    private final JLabel loading = new JLabel(IconUtils.getSmallAnimatedIcon("loader3.gif"));

    private final JLabel finished = new JLabel(IconUtils.getSmallIcon("check.png"));

    private final JLabel errored = new JLabel(IconUtils.getSmallIcon("error.png"));

    private final Map<String, IResultSetTable> repository;

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLScriptReporter.class);

    private final IEditorManager editorManager;

    private final SQLManager sqlManager;

    @Inject
    public SQLScriptReporter(
            final RunnerView view,
            final IQueryActionHolder runnerPresenter,
            final ITabManagerSwitcher switcher,
            final ResultTableHandler resultHandler,
            @Named("mainFrame") final JFrame mainFrame,
            @Named("model_repository") final Map<String, IResultSetTable> repository,
            final IEditorManager manager,
            SQLManager sqlManager)
    {
        this.view = view;
        this.runnerPresenter = runnerPresenter;
        this.switcher = switcher;
        this.resultHandler = resultHandler;
        this.mainFrame = mainFrame;
        this.repository = repository;
        this.editorManager = manager;
        this.sqlManager = sqlManager;

        viewOutputAction = ActionUtils.createAction("View output", "column.png", true,
                () -> {
                    // Inverts the flag of the active view; for example, in tab view with
                    // resultShown false this calls toggle(true) and opens the results pane.
                    toggle(fileViewToggled?!resultShownFile:!resultShown);
                }, KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    @Override
    public void exportData()
    {
        this.getCurrentState().ifPresent(cs->{
            cs.getResultSetPresenter().exportData();
        });
    }

    @Override
    public void exportDataWithOptions()
    {
        this.getCurrentState().ifPresent(cs->{
            cs.getResultSetPresenter().exportDataWithOptions();

        });
    }

    /**
     * Marks the state as running before anything is repainted, and opens the results pane only if
     * it is not already shown; passing false means no split pane is unwrapped first.
     */
    void reportStarted(SQLScriptState sqlState)
    {
        sqlState.setRunning(true);
        if(!sqlState.isToggled()){
            reToggle(true, false);
        }
        sqlState.getResultSetPresenter().started();
        repaint(sqlState.getTabContent(), sqlState);
    }

    /**
     * Runs once per statement: the statement is stored so that a later cancel can reach it. If a
     * cancel was already requested, both the options and the statement are cancelled at once, and
     * any SQLException from the cancel is ignored.
     */
    void reportScriptStarted(SQLScriptState scriptState, String command, SQLOptions options, Statement statement)
    {
        if (!scriptState.isRunning())
        {
            return;
        }
        scriptState.setStatement(statement);

        if (scriptState.isCancelling())
        {
            options.cancel();
            try
            {
                if (!statement.isClosed())
                    statement.cancel();
            }
            catch (SQLException e)
            {
            }
        }

    }

    void reportFinished(SQLScriptState scriptState)
    {

        // Only the active tab's buttons are reset; the file-run state has null tab content and so
        // never matches here.
        if (Objects.equals(currentContent, scriptState.getTabContent()))
        {
            runnerPresenter.setSQLAction(null);
            runnerPresenter.getValidateSQLAction().setEnabled(true);
        }
        if (scriptState.getTabContent() != null)
            scriptState.getTabContent().setStateValue("Finished", true);

        // Running is cleared before the repaint so the queued repaint shows the finished or error
        // icon instead of the loader.
        scriptState.setRunning(false);
        repaint(scriptState.getTabContent(), scriptState);
    }

    /**
     * Ignored once the run has stopped; otherwise the exception is presented and the state is
     * flagged so the error icon is shown.
     */
    void reportScriptFailure(SQLScriptState scriptState, String command, Statement statement, Exception exception, boolean result)
    {
        if (!scriptState.isRunning())
        {
            return;
        }
        scriptState.getResultSetPresenter().present(statement, scriptState.getRunContext(), exception, result);

        scriptState.setLastErrorErrors(true);
        repaint(scriptState.getTabContent(), scriptState);
    }

    /**
     * Server start, finish and cancel callbacks are dropped once the state is no longer running.
     */
    public void reportServerStarted(SQLScriptState scriptState)
    {
        if (!scriptState.isRunning())
        {
            return;
        }
        scriptState.getResultSetPresenter().serverStarted(scriptState.getRunContext());
    }

    public void reportServerFinished(SQLScriptState scriptState)
    {
        if (!scriptState.isRunning())
        {
            return;
        }
        scriptState.getResultSetPresenter().serverFinished(scriptState.getRunContext());
    }

    public void reportCancelled(SQLScriptState scriptState)
    {
        if (!scriptState.isRunning())
        {
            return;
        }
        scriptState.getResultSetPresenter().executionAborted(scriptState.getRunContext());
        scriptState.setLastErrorErrors(true);
    }

    /**
     * Counts add up over the run: two statements each returning one result set of 10 rows give 2
     * result sets and 20 rows. The error flag, in contrast, takes the value from the latest
     * statement only.
     */
    void reportScriptFinished(SQLScriptState scriptState, String command, Statement statement, boolean result)
    {
        if (!scriptState.isRunning())
        {
            return;
        }
        try
        {
            ResultSetData rd = scriptState.getResultSetPresenter().present(statement, scriptState.getRunContext(), null, result);
            scriptState.setLastRunResultsSets(scriptState.getLastRunResultsSets() + rd.getNumberOfResultSets());
            scriptState.setLastRunRows(scriptState.getLastRunRows() + rd.getNumberOfRows());

            scriptState.setLastErrorErrors(rd.isHadExceptions());
        }
        catch (Exception e)
        {
            // A rendering exception is only logged, and the finally block still repaints the
            // status.
            LOGGER.error("Error occured while rendering results", e);
        }
        finally
        {
            repaint(scriptState.getTabContent(), scriptState);
        }
    }

    /**
     * Can be called from any thread, because the actual update is deferred to the Swing event
     * thread.
     */
    private void repaint(final TabContent ctx, final SQLScriptState sqlState)
    {
        SwingUtilities.invokeLater(() -> repaintInner(ctx, sqlState));
    }

    /**
     * With no current state, a new empty InlineResultView is returned; otherwise the presenter's
     * view is cast to JPanel.
     */
    public JPanel getCurrentResultView()
    {
        return (JPanel) getCurrentState().map(l -> l.getResultSetPresenter().getView())
                .orElse(new InlineResultView());
    }

    public void repaintInner(final TabContent content, final SQLScriptState sqlState)
    {
        // The state counts as visible if it is the file-run state while the file view is shown, or
        // if its tab is the active tab.
        boolean currentWindow = fileViewToggled && sqlState == fileRunState ? true : content != null && content.equals(currentContent);
        if (currentWindow)
        {
            view.clearPreviousExecution();
        }
        if (sqlState == null)
        {
            // A null state in the visible window resets the buttons to their not-running form.
            if (currentWindow)
                setRunningState(sqlState, false);
            return;
        }

        if(sqlState.getTabContent() != null){
            // The editor's running mark is updated for any tab, even one that is not visible.
            editorManager.setRunning(sqlState.getTabContent(), sqlState.isRunning());
        }

        if (!currentWindow)
        {
            return;
        }
        if (sqlState.isHasRun() || sqlState.isRunning())
        {

            view.setResultsInfo(sqlState.getLastRunRows(), sqlState.getLastRunResultsSets(), getSessionId(sqlState));
            view.setRunningLabel(sqlState.getTimerLabel());
            // Icon choice: the loader while running; after the run, the error icon if the last
            // statement had errors, else the check mark.
            view.setRunningIcon(sqlState.isRunning() ? loading : (sqlState.isLastErrorErrors()?errored:finished));

            // Open transaction count is fetched in the background, then shown if this is still the visible state
            new BackgroundRunner<Integer>(() -> sqlState.getScriptRunner() != null && !sqlState.isRunning()
                    ? sqlState.getScriptRunner().openTransactions() : 0, transactions -> SwingUtilities.invokeLater(() -> {
                                if(fileViewToggled && sqlState == fileRunState || content != null && content.equals(currentContent)){
                                    // The transaction count is 0 when the state was running or had
                                    // no script runner at fetch time, because the supplier then
                                    // skips openTransactions.
                                    view.setResultsInfo(sqlState.getLastRunRows(), sqlState.getLastRunResultsSets(), getSessionId(sqlState), transactions);
                                }
                    })).execute();

        }
        // A recurring schedule counts as running, so its cancel-recurring button stays active
        // between runs.
        setRunningState(sqlState, sqlState.isRunning() || sqlState.getRecurringState() != null);
    }

    /**
     * Chooses the SQL action: cancel while a run is active, cancel-recurring when only a schedule
     * is set, and null when neither applies. Validate, the recurring dropdown and the estimated
     * plan stay disabled while isRunning is true.
     */
    private void setRunningState(SQLScriptState sqlState, boolean isRunning)
    {

        runnerPresenter.setSQLAction(isRunning?sqlState.isRunning()
                ?sqlState.getCancelAction():sqlState.getCancelRecurringAction():null);
        runnerPresenter.getValidateSQLAction().setEnabled(!isRunning);
        runnerPresenter.getRecurringActionDropDown().setEnabled(!isRunning);
        runnerPresenter.getEstimatedQueryPlanAction().setEnabled(!isRunning);
    }

    /**
     * Any exception, including one from a null script runner, gives null and leaves the session id
     * blank.
     */
    public String getSessionId(SQLScriptState sqlState)
    {
        try
        {
            return sqlState.getScriptRunner().getSessionId();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public boolean isRunning(TabContent content)
    {
        // A tab with no state entry counts as not running.
        SQLScriptState scriptState = state.get(content);
        if (scriptState != null && scriptState.isRunning())
            return true;

        return false;
    }

    @Override
    public void newActive(TabContent tc)
    {
        currentContent = tc;
        SQLScriptState sqlState = state.get(currentContent);
        if (sqlState != null)
        {
            // Puts the view-output button and resultShown in line with the stored toggle of the
            // newly active tab.
            boolean toggled = sqlState.isToggled();
            viewOutputAction.putValue(Action.SELECTED_KEY, toggled);
            resultShown = toggled;
            // A tab that was closed and then opened again has its split pane rebuilt if its
            // results were showing.
            if(sqlState.isClosed()){
                sqlState.setClosed(false);
                if(toggled){
                    toggle(true);
                }
            }
        }
        else
        {
            viewOutputAction.putValue(Action.SELECTED_KEY, false);
            resultShown = false;
        }

        // Focus is requested later on the event thread, after the tab switch has been processed.
        SwingUtilities.invokeLater(() -> {
            editorManager.getCurrentTab().requestFocusInWindow();
        });

        // Repaints even when the state is null, so that the buttons are reset for a tab that has
        // never run.
        repaint(currentContent, sqlState);
    }

    @Override
    public Optional<SQLScriptState> getCurrentState()
    {
        // In file view this is empty until getOrCreateRunFilesState has been called.
        return Optional.ofNullable(fileViewToggled ? fileRunState : state.get(currentContent));
    }

    @Override
    public void editorRemoved(TabContent tc)
    {
        SQLScriptState x = this.getCurrentState(tc);
        if(x != null){
            // Only flags the state as closed, keeping it so that newActive can restore it;
            // removedFromResurrection discards it for good.
            x.setClosed(true);
        }
    }

    @Override
    public void editorAdded(TabContent tc)
    {
        // Only with the sticky-server setting is a new tab given the current server selections.
        if(!ConfigHandler.getConfig().isStickyServer()){
            return;
        }
        SQLScriptState ss = this.getOrCreateState(tc);
        List<? extends ServerDatabase> cc = sqlManager.getCurrents();
        if(cc != null && cc.size()>0){
            // Selections without a database are dropped, and each remaining one is wrapped in a
            // new Server.
            ss.setServers(cc.stream().filter(s->s != null && s.getDatabase() != null).map(Server::new).collect(Collectors.toList()));
        }
    }




    @Override
    public SQLScriptState getCurrentState(TabContent content)
    {
        return state.get(content);
    }

    @Override
    public SQLScriptState getOrCreateState(TabContent tc)
    {
        if (currentContent == null)
        {
            currentContent = tc;
        }
        // computeIfAbsent creates at most one state per tab, so repeated calls return the same
        // instance.
        return state.computeIfAbsent(tc, x -> new SQLScriptState(this, x, resultHandler, mainFrame, repository));
    }

    @Override
    public SQLScriptState getOrCreateRunFilesState()
    {
        if (fileRunState == null)
        {
            // A null tab content keeps reportFinished from touching any tab, and repaintInner
            // treats this state as visible only in file view.
            fileRunState = new SQLScriptState(this, null, resultHandler, mainFrame, repository);
        }
        return fileRunState;
    }

    public Map<? extends TabContent, SQLScriptState> getFullState()
    {
        // Returns the live map, so changes made through it affect this reporter.
        return state;
    }

    @Override
    public void toggle(final boolean show)
    {
        // The show flag is stored on the current state, so newActive can restore it when the user
        // returns to the tab.
        getCurrentState().ifPresent(l-> l.setToggled(show));

        JPanel toToggle = fileViewToggled?view.getPanel().getInnerFilePanel():editorManager.getContentPanelForContent(currentContent);

        if(show){
            ComponentUtils.wrapPanelsIntoASplitPane(toToggle, getCurrentResultView(), "mainwindow", true);
        } else {
            Container parentComponent = toToggle.getParent();
            if(parentComponent instanceof JSplitPane){
                // Hiding unwraps only when the parent is a split pane, so hiding twice has no
                // further effect.
                ComponentUtils.unwrapPanelsFromASplitPane(toToggle);
            }
        }

        viewOutputAction.putValue(Action.SELECTED_KEY, show);

        // Only the flag of the active view changes; the other view keeps its own shown state.
        if(fileViewToggled){
            resultShownFile = show;
        } else {
            resultShown = show;
        }

        if(!show)
        {
            editorManager.getCurrentTab().requestFocusInWindow();//TODO: have it remember position
        }

    }

    /**
     * When previousState is true the split pane is unwrapped first, so toggle then builds a new
     * one around the current result view.
     */
    public void reToggle(final boolean show, boolean previousState)
    {
        JPanel toToggle = fileViewToggled?view.getPanel().getInnerFilePanel():editorManager.getContentPanelForContent(currentContent);
        if(previousState)
            ComponentUtils.unwrapPanelsFromASplitPane(toToggle);


        toggle(show);
    }

    @Override
    public void toggleFileScriptButton()
    {
        MainPanel panel = view.getPanel();
        ((CardLayout)panel.getJPanel4().getLayout()).next(panel.getJPanel4());
        // The selected state comes from the view being switched to, read before the flag flips:
        // leaving tab view selects resultShownFile.
        if(!fileViewToggled)
        {
            viewOutputAction.putValue(Action.SELECTED_KEY, resultShownFile);
        } else {
            viewOutputAction.putValue(Action.SELECTED_KEY, resultShown);
        }
        fileViewToggled = !fileViewToggled;
        // Repaints with whichever state is now visible, so the status bar and buttons follow the
        // switch.
        repaint(currentContent, fileViewToggled?fileRunState : getCurrentState(this.currentContent));
        // Main panel view contains both File and regular runners. If current is file it needs to be flipped
    }

    @Override
    public Action getViewOutputAction()
    {
        return viewOutputAction;
    }

    @Override
    public boolean isFileViewToggled()
    {
        return fileViewToggled;
    }

    @Override
    public boolean isToggled()
    {
        // False when there is no current state.
        return getCurrentState().map(SQLScriptState::isToggled).orElse(false);
    }

    public ITabManagerSwitcher getSwitcher()
    {
        return switcher;
    }

    @Override
    public void removedFromResurrection(TabContent tc)
    {
        // Removes the tab's state for good and closes its runner's connection, if it has one.
        SQLScriptState ss = state.remove(tc);
        if (ss != null)
        {
            IScriptRunner runner = ss.getScriptRunner();
            if (runner != null)
            {
                runner.closeConnection();
            }
        }
    }



}
