/*
 * Builds and runs the server activity window. present reads from config which servers to monitor
 * and the refresh and decay rates, wires two tables and an ActivityHandler to them, and opens the
 * frame. A change of the selected process row, or a table change that reaches that row, goes
 * through processRowChanged. That method shows the row's query text and, while the plan toggle is
 * on, builds query plan panels on a BackgroundRunner and installs them on the Swing thread.
 * requestCounter is raised for each new request, so a late background result for an earlier row is
 * dropped. Listeners are registered through an ActivityCleaner, and close releases everything when
 * the window closes.
 */
package com.torvirix.filerunner.view.activity;

import com.google.gson.JsonArray;
import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.sql.sqlserver.queryplan.QueryPlanGraph;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.torvirix.filerunner.view.SpinnerCellEditor;
import com.torvirix.filerunner.view.core.ComponentUtils;
import com.torvirix.filerunner.view.core.ITableSerializer;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.filerunner.view.results.QueryPlanPanel;
import com.torvirix.filerunner.view.results.queryplan.IQueryPlan;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.siggemannen.backgroundrunner.BackgroundRunner;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultRowSorter;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.RowSorter;
import javax.swing.SpinnerModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jdesktop.swingx.VerticalLayout;
import org.oxbow.swingbits.table.filter.TableRowFilterSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityPresenter implements Closeable
{
    /**
     * Rates are stored in seconds and multiplied by 1000 before they reach the handler. The
     * databases key holds a JSON array of unique provider names, or the single ALL_DISABLED
     * marker.
     */
    static final String VIEW_CONFIG_ACTIVITY_MONITOR_REFRESH_RATE = "viewConfig.ActivityMonitor.refreshRate";
    static final String VIEW_CONFIG_ACTIVITY_MONITOR_DECAY_RATE    = "viewConfig.ActivityMonitor.decayhRate";
    static final String VIEW_CONFIG_ACTIVITY_MONITOR_DATABASES     = "viewConfig.ActivityMonitor.databases";
    static final String VIEW_CONFIG_ACTIVITY_STUDY_QUERY_PLAN      = "viewConfig.ActivityMonitor.study_query_plan";

    /**
     * COMP_LEFT holds the query text and COMP_RIGHT the plan panels. toggleQueryPlan either wraps
     * the two into a split pane or unwraps them.
     */
    private final JPanel COMP_LEFT  = new JPanel();
    private final JPanel COMP_RIGHT = new JPanel();

    private final List<Database> databases;

    private RSyntaxTextArea queryTextArea;
    private MonitorPanel    monitoringPanel;

    private ActivityHandler handler = null;

    /**
     * The last activity shown in the details. It lets a refresh of the same continuing activity
     * skip redrawing, and it is reset to null to force a reload.
     */
    private Activity prev    = null;
    private Action   stopAction;
    private Action   toggleQueryPlan;
    private Action   studyQueryPlan;
    private Action   exportPlan;

    /**
     * Stored as the only list entry when no server is monitored. This keeps "none" apart from an
     * empty list, which present reads as "monitor all".
     */
    private final String     ALL_DISABLED = "AD";
    private JMemoryFrame     frame;
    private static Logger    LOGGER         = LoggerFactory.getLogger(ActivityPresenter.class);
    /**
     * Generation number for plan loads. Each new request raises it, and a background result is
     * applied only if the number is still the one it captured.
     */
    private AtomicLong       requestCounter = new AtomicLong(0);
    /**
     * lastPanel and lastQP are set only when a plan produced exactly one panel, and they enable
     * the study and export actions.
     */
    private QueryPlanPanel   lastPanel;
    private ITableSerializer serializer;
    private IQueryPlan<?>    lastQP;

    private ActivityCleaner listenerRegistry = new ActivityCleaner();

    /**
     * Only stores its arguments. present must run before close, because close uses the handler and
     * frame that present creates.
     */
    public ActivityPresenter(List<Database> databases, ITableSerializer serializer)
    {
        this.databases = databases;
        this.serializer = serializer;
    }

    public void present(JFrame mainFrame, MonitorPanel monitoringPanel)
    {
        this.monitoringPanel = monitoringPanel;

        ServerMonitorTableModel serverModel = new ServerMonitorTableModel();
        serverModel.setColumns(Arrays.asList("Monitor", "Server", "Refresh rate"));

        // Example of the three cases: an empty list monitors every database, ["AD"] turns every
        // monitor off, and ["x","y"] monitors only databases whose unique provider name is x or y.
        List<String> enabledDbs = ConfigHandler.getConfig().getListValues(VIEW_CONFIG_ACTIVITY_MONITOR_DATABASES);
        if (enabledDbs.size() == 0)
        {
            serverModel.setRows(databases.stream().map(ServerMonitor::new).collect(Collectors.toList()));
        }
        else
        {
            String allDisabled = enabledDbs.get(0);
            if (allDisabled.equals(ALL_DISABLED))
            {
                // The map step switches the monitor flag off on each new ServerMonitor and passes
                // the same object on.
                serverModel.setRows(databases.stream().map(ServerMonitor::new).map(e -> {
                    e.setMonitor(false);
                    return e;
                }).collect(Collectors.toList()));
            }
            else
            {
                serverModel.setRows(databases.stream()
                        .map(d -> new ServerMonitor(d, enabledDbs.contains(d.getUniqueProviderName())))
                        .collect(Collectors.toList()));
            }
        }

        VTable serverList = monitoringPanel.getServerList();
        serverList.setModel(serverModel);
        serverList.getColumn(0).setPreferredWidth(10);
        serverList.getColumn(1).setPreferredWidth(300);
        serverList.getColumn(2).setPreferredWidth(50);
        serverList.getColumn(2).setCellEditor(new SpinnerCellEditor(0, 0));
        serverList.getColumn(1).setCellRenderer(new ActivityServerCellRenderer());
        serverList.getColumn(2).setCellRenderer(new ActivityRateRenderer());
        // Saved column settings are restored after the model, editors and renderers are set.
        serializer.restoreSettings(serverList, "activityPresent.serverList");

        frame = new JMemoryFrame("Server activity", "serverActivityFrame");
        frame.setIconImages(
                Arrays.asList(IconUtils.getIcon("activity.png").getImage(),
                        IconUtils.getSmallIcon("activity.png").getImage()));
        // Closing does nothing by default, so the listener below can save both tables' settings
        // and then close the presenter, which disposes the frame.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                serializer.saveSettings(serverList, "activityPresent.serverList");
                serializer.saveSettings(monitoringPanel.getProcessTable(), "activityPresent.processTable");
                // The listener removes itself before close disposes the frame and clears the
                // presenter's fields.
                frame.removeWindowListener(this);
                try
                {
                    ActivityPresenter.this.close();
                }
                catch (IOException e1)
                {
                }
            }
        });
        frame.getContentPane().add(monitoringPanel);

        ActivityTableModel activityModel = new ActivityTableModel();
        List<String> columns = Arrays.asList("Server", "Id", "Blocked by", "Text", "Database", "Object", "User",
                "Application", "Duration", "Completed%", "Reads", "Writes", "Tran. count");
        activityModel.setColumns(columns);

        VTable processTable = monitoringPanel.getProcessTable();
        processTable.setModel(activityModel);
        RowSorter<? extends TableModel> sorter = processTable.getRowSorter();
        // Only a DefaultRowSorter accepts a comparator. Column 7 is "Application", sorted by the
        // natural order of its values.
        if (sorter instanceof DefaultRowSorter)
        {
            DefaultRowSorter drs = (DefaultRowSorter) sorter;
            drs.setComparator(7, Comparator.naturalOrder());
        }

        // Each column gets its own renderer, which is given the column index.
        for (int x = 0; x < processTable.getColumnCount(); x++)
        {
            processTable.getColumn(x).setCellRenderer(new ActivityTableRenderer(x));
        }
        TableRowFilterSupport.forTable(monitoringPanel.processTable).useTableRenderers(true).searchable(true).apply();

        serializer.restoreSettings(processTable, "activityPresent.processTable");

        // The refresh rate defaults to 1 second and decay to 10. The handler gets milliseconds, so
        // 1 becomes 1000.
        int refreshRate = ConfigHandler.getConfig().getNumberConfigValue(VIEW_CONFIG_ACTIVITY_MONITOR_REFRESH_RATE, 1).intValue();
        SpinnerModel refreshRateModel = monitoringPanel.getRefreshRate().getModel();
        refreshRateModel.setValue(refreshRate);

        // Spinner edits are saved to config and passed on to the running handler.
        listenerRegistry.addChangeListener(monitoringPanel.getRefreshRate(), l -> changeRate());

        int decay = ConfigHandler.getConfig().getNumberConfigValue(VIEW_CONFIG_ACTIVITY_MONITOR_DECAY_RATE, 10).intValue();
        SpinnerModel decayModel = monitoringPanel.getDecayRate().getModel();
        decayModel.setValue(decay);

        listenerRegistry.addChangeListener(monitoringPanel.getDecayRate(), l -> changeDecay());

        // The handler receives the server table's row list, so the monitor flags it reads are the
        // ServerMonitor rows shown in serverList.
        handler = new ActivityHandler(activityModel, serverModel.getDataVector(), refreshRate * 1000, decay * 1000);

        queryTextArea = new RSyntaxTextArea();
        RTextScrollPane queryScrollPane = new RTextScrollPane(queryTextArea);
        TextPaneUtil.configureSyntaxTextArea(queryTextArea);
        queryTextArea.setSyntaxEditingStyle("text/tsql");
        queryTextArea.setText("");
        queryTextArea.setCaretPosition(0);
        TextPaneUtil.configureSyntaxTextArea(queryTextArea);

        COMP_LEFT.setLayout(new BorderLayout());
        COMP_RIGHT.setLayout(new BorderLayout());
        COMP_LEFT.add(queryScrollPane, BorderLayout.CENTER);

        monitoringPanel.getDetailsPane().setLeftComponent(COMP_LEFT);
        monitoringPanel.getDetailsPane().setRightComponent(COMP_RIGHT);

        // Collects the selected view rows, converts each to a model index, and skips null or
        // quarantined processes. If any remain, it asks for confirmation first, e.g. "Do you want
        // to stop processes 51,52 @ server(s): A", where server labels appear once each.
        stopAction = new AbstractAction("Stop", IconUtils.getSmallIcon("stop.png"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int[] selectedRows = processTable.getSelectedRows();
                List<Activity> activities = new ArrayList<>();
                for (int ix : selectedRows)
                {
                    if (ix > -1)
                    {
                        ActivityProcess activityProcess = activityModel.getValueAt(processTable.convertRowIndexToModel(ix));
                        if (activityProcess != null && !activityProcess.isQuarantine())
                        {
                            Activity activity = activityProcess.getActivity();
                            activities.add(activity);
                        }
                    }
                }
                if (activities.size() == 0)
                    return;

                if (JOptionPane.showConfirmDialog(frame,
                        new StringBuilder("Do you want to stop ").append(activities.size() > 1 ? "processes" : "process")
                                .append(" ").append(String.join(",", activities.stream().map(Activity::getId).collect(Collectors.toList())))
                                .append(" @ server(s): ")
                                .append(String.join(",",
                                        activities.stream().map(Activity::getServer).distinct().map(Database::getLabel).collect(Collectors.toList())))
                                .toString(),
                        "Confirm stopping", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    handler.stopActivity(activities.toArray(new Activity[0]));
                }
            }
        };
        // Disabled until processRowChanged finds a selected row that is not quarantined.
        stopAction.setEnabled(false);
        listenerRegistry.addAction(monitoringPanel.getStopProcess(), stopAction);

        // toggled starts true to match SELECTED_KEY. The first press unwraps, which hides the
        // plan. The next press wraps again, clears prev and reruns processRowChanged so the plan
        // reloads. The finally block flips the state even if wrapping throws.
        toggleQueryPlan = new AbstractAction("Query plan", IconUtils.getSmallIcon("up_down_question.png"))
        {
            private boolean toggled = true;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    if (toggled)
                    {
                        ComponentUtils.unwrapPanelsFromASplitPane(COMP_LEFT);
                    }
                    else
                    {
                        ComponentUtils.wrapPanelsIntoASplitPane(COMP_LEFT, COMP_RIGHT, "qp", false, false);
                        prev = null;
                        processRowChanged("toggleQueryPlan");
                    }

                }
                finally
                {
                    toggled = !toggled;
                }
            }
        };
        toggleQueryPlan.putValue(Action.SELECTED_KEY, true);
        listenerRegistry.addAction(monitoringPanel.getQueryPlanToggle(), toggleQueryPlan);

        // Opens a non-modal dialog with a fresh first plan panel from lastQP, next to a copy of
        // the current query text. Nothing happens without a plan or when no panels are created.
        studyQueryPlan = ActionUtils.createAction("Study plan...", "up_down_question_up.png", true, () ->
        {
            if (lastQP == null)
                return;
            List<QueryPlanPanel> res = lastQP.createQueryPlanPanels(false);
            if (res != null && res.size() > 0)
            {
                JScrollPane scrollPane = new JScrollPane();
                JPanel planPanel = new JPanel();
                planPanel.setLayout(new VerticalLayout(0));
                scrollPane.setViewportView(planPanel);

                planPanel.add(res.get(0));

                JSplitPane planSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

                // This local area shadows the field. Inside the lambda, this.queryTextArea on the
                // copy line still refers to the presenter's field.
                RSyntaxTextArea queryTextArea = new RSyntaxTextArea();
                RTextScrollPane queryScrollPane2 = new RTextScrollPane(queryTextArea);
                TextPaneUtil.configureSyntaxTextArea(queryTextArea);
                queryTextArea.setSyntaxEditingStyle("text/tsql");
                queryTextArea.setText("");
                TextPaneUtil.configureSyntaxTextArea(queryTextArea);
                queryTextArea.setText(this.queryTextArea.getText());
                queryTextArea.setCaretPosition(0);

                planSplitPane.setLeftComponent(queryScrollPane2);
                planSplitPane.setRightComponent(scrollPane);
                planSplitPane.setDividerLocation(0.3);
                planSplitPane.setResizeWeight(0.5);

                planSplitPane.revalidate();

                // The dialog remembers its size under its config key and is packed only when no
                // saved size exists. The divider is then moved to the middle.
                JMemoryDialog planDialog = new JMemoryDialog(frame, "Query plan", false, VIEW_CONFIG_ACTIVITY_STUDY_QUERY_PLAN);
                planDialog.getContentPane().add(planSplitPane);
                if (!planDialog.isSizeSetFromSettings())
                    planDialog.pack();
                planSplitPane.setDividerLocation(0.5);

                planDialog.centerOnCorrectScreen(frame);
                planDialog.setVisible(true);
            }
        }, null);
        listenerRegistry.addAction(monitoringPanel.getStudyPlanButton(), studyQueryPlan);
        studyQueryPlan.setEnabled(false);

        exportPlan = ActionUtils.createAction("Export plan", "export2.png", true, () ->
        {
            if (lastQP != null)
            {
                lastQP.export();
            }
        });
        listenerRegistry.addAction(monitoringPanel.getExportButton(), exportPlan);
        exportPlan.setEnabled(false);

        // Adjusting events are ignored, so a drag selection triggers only one reload.
        listenerRegistry.addTableSelectionListener(processTable, e ->
        {
            if (e.getValueIsAdjusting() == false)
            {
                processRowChanged("addListSelectionListener");
            }
        });
        // Decides whether a model change touches the selected row. Example with row 5 selected:
        // rows 7-9 changed returns at once; a DELETE (-1) or UPDATE (0) of rows 1-3 also returns.
        // An INSERT (1) of rows 1-3 reloads, since it shifts rows, and so does an UPDATE of rows
        // 4-6.
        listenerRegistry.addTableListener(processTable, e ->
        {
            int minRow = Math.min(e.getFirstRow(), e.getLastRow());
            int maxRow = Math.max(e.getFirstRow(), e.getLastRow());

            int selectedRow = processTable.getSelectedRow();
            if (minRow > selectedRow)
                return;
            if (e.getType() < 1 && maxRow < selectedRow)
                return;
            // A DELETE of exactly the selected row alone does not reload.
            if (selectedRow == minRow && selectedRow == maxRow && getFromType(e.getType()).equals("DELETE"))
                return;

            processRowChanged("addTableModelListener");

        });
        // Any edit in the server table saves the monitored set and passes it to the handler.
        listenerRegistry.addTableListener(serverList, e -> refreshServers(serverModel));

        if (!frame.isSizeSetFromSettings())
            frame.pack();
        // A throwaway frame on the main frame's graphics configuration places the window on that
        // screen. Without a main frame, the default screen is used.
        frame.setLocationRelativeTo(mainFrame == null ? new JFrame() : new JFrame(mainFrame.getGraphicsConfiguration()));
        frame.setVisible(true);
        // Set after the frame is shown, when the pane has a size for the 0.5 proportion to apply
        // to.
        monitoringPanel.getDetailsPane().setDividerLocation(0.5);
    }

    /**
     * Gives the name of a TableModelEvent type; the table listener compares it only with "DELETE".
     */
    private String getFromType(int type)
    {
        switch (type)
        {
            case TableModelEvent.DELETE:
                return "DELETE";
            case TableModelEvent.INSERT:
                return "INSERT";
            case TableModelEvent.UPDATE:
                return "UPDATE";
            default:
                return "UNKNOWN";

        }
    }

    private void saveNewValue(String config, int value)
    {
        ConfigHandler.getConfig().setConfigValue(config, value);
    }

    /**
     * Reads the spinner value as an Integer in seconds, saves it, and gives the handler
     * milliseconds, e.g. 5 becomes 5000.
     */
    private void changeRate()
    {
        int newRate = (Integer) monitoringPanel.getRefreshRate().getModel().getValue();
        saveNewValue(VIEW_CONFIG_ACTIVITY_MONITOR_REFRESH_RATE, newRate);
        handler.setDefaultRate(newRate * 1000);
    }

    /**
     * Same flow as changeRate, for the decay time.
     */
    private void changeDecay()
    {
        int newRate = (Integer) monitoringPanel.getDecayRate().getModel().getValue();
        saveNewValue(VIEW_CONFIG_ACTIVITY_MONITOR_DECAY_RATE, newRate);
        handler.changeDecayRate(newRate * 1000);
    }

    /**
     * Closes the current plan and the graph of the current panel, swallowing any failure. It
     * leaves the fields set, so callers null or replace them afterwards.
     */
    private void cleanUpPanel()
    {
        if (lastQP != null)
        {
            try
            {
                lastQP.close();
            }
            catch (Exception e)
            {
            }
        }
        if (lastPanel != null)
        {
            QueryPlanGraph qg = lastPanel.getGraph();
            if (qg != null)
            {
                try
                {
                    qg.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Refreshes the details for the selected row. The source argument is not read.
     */
    private void processRowChanged(String source)
    {
        int row = monitoringPanel.getProcessTable().getSelectedRow();
        if (row == -1)
            stopAction.setEnabled(false);
        if (row > -1)
        {
            // The view index is converted to a model index. It is then checked against the model's
            // row count, so an index past the end gives null and falls into the clearing branch.
            row = monitoringPanel.getProcessTable().convertRowIndexToModel(row);
            try
            {
                ActivityProcess activityProcess = null;
                if (row < monitoringPanel.getProcessTable().getModel().getRowCount())
                    activityProcess = ((ActivityTableModel) monitoringPanel.getProcessTable()
                            .getModel()).getValueAt(row);

                stopAction.setEnabled((activityProcess != null && !activityProcess.isQuarantine()));
                // Raising the counter here also cancels any plan still loading for the previous
                // row.
                if (activityProcess == null)
                {
                    this.queryTextArea.setText("");
                    this.queryTextArea.discardAllEdits();
                    this.queryTextArea.setCaretPosition(0);
                    COMP_RIGHT.removeAll();
                    requestCounter.incrementAndGet();
                    cleanUpPanel();
                    lastQP = null;
                    studyQueryPlan.setEnabled(false);
                    exportPlan.setEnabled(false);
                    return;
                }
                // Nothing changes when the same activity continues with an equal query and equal
                // extra fields.
                if (prev != null && prev.isContinuationOf(activityProcess.getActivity())
                        && prev.getQuery().equals(activityProcess.getActivity().getQuery())
                        && (prev.getExtraFields().equals(activityProcess.getActivity().getExtraFields())))
                {
                    return;
                }

                // Captured for this request; the background task compares it before applying
                // results.
                long counter = requestCounter.incrementAndGet();

                Activity activity = activityProcess.getActivity();
                String currentText = this.queryTextArea.getText();
                // Text and plan are reset only when the query differs, which keeps the caret and
                // edits for an unchanged query.
                if (!currentText.equals(activity.getQuery()))
                {
                    this.queryTextArea.setText(activity.getQuery());
                    this.queryTextArea.discardAllEdits();
                    this.queryTextArea.setCaretPosition(0);
                    COMP_RIGHT.removeAll();
                    cleanUpPanel();
                    lastPanel = null;
                    lastQP = null;
                    studyQueryPlan.setEnabled(false);
                    exportPlan.setEnabled(false);
                    if (COMP_LEFT.getParent() instanceof JSplitPane)
                    {
                        JSplitPane splitPane = (JSplitPane) COMP_LEFT.getParent();
                        // This is needed to resize the divider. not very elegant
                        splitPane.setDividerLocation(splitPane.getDividerLocation());
                    }
                }

                if ((Boolean) toggleQueryPlan.getValue(Action.SELECTED_KEY))
                {
                    IQueryPlan<?> queryPlan = activity.getQueryPlan();
                    if (queryPlan != null)
                    {
                        // An in-place update is used when a plan is shown, the activity has extra
                        // fields, the query text is unchanged, and there is no prev or prev has
                        // the same query for plan purposes. This path returns before prev is
                        // updated.
                        if (lastQP != null && lastPanel != null && activity.getExtraFields().size() > 0
                                && currentText.equals(activity.getQuery())
                                && (prev == null || activity.isSameQueryForQueryPlan(prev)))
                        {
                            lastQP.updateFrom(activity);
                            return;
                        }
                        else
                        {
                            // Panels are built off the Swing thread. The counter is checked again
                            // inside invokeLater, because another row may be selected while the
                            // task waits: if 7 was captured but the counter is now 8, the result
                            // is dropped.
                            new BackgroundRunner(() ->
                            {
                                List<QueryPlanPanel> res = queryPlan.getQueryPlanPanels();

                                JScrollPane scrollPane = new JScrollPane();
                                JPanel planPanel = new JPanel();
                                planPanel.setLayout(new VerticalLayout(0));
                                scrollPane.setViewportView(planPanel);

                                if (requestCounter.get() != counter)
                                    return;

                                SwingUtilities.invokeLater(() ->
                                {
                                    if (requestCounter.get() != counter)
                                        return;
                                    COMP_RIGHT.removeAll();
                                    COMP_RIGHT.add(scrollPane, BorderLayout.CENTER);
                                    // Closes the previous plan before lastPanel and lastQP are
                                    // replaced below.
                                    cleanUpPanel();

                                    for (QueryPlanPanel p : res)
                                    {
                                        p.setName("activityPresenter");
                                        planPanel.add(p);
                                    }
                                    // Study and export work on a single plan, so they are enabled
                                    // only when exactly one panel was built.
                                    if (res.size() == 1)
                                    {
                                        lastPanel = res.get(0);
                                        lastQP = queryPlan;
                                        studyQueryPlan.setEnabled(true);
                                        exportPlan.setEnabled(true);
                                    }
                                    else
                                    {
                                        lastPanel = null;
                                        lastQP = null;
                                        studyQueryPlan.setEnabled(false);
                                        exportPlan.setEnabled(false);
                                    }
                                    if (COMP_LEFT.getParent() instanceof JSplitPane)
                                    {
                                        JSplitPane splitPane = (JSplitPane) COMP_LEFT.getParent();
                                        // This is needed to resize the divider. not very elegant
                                        splitPane.setDividerLocation(splitPane.getDividerLocation());
                                    }
                                });
                            }).execute();
                        }
                    }
                    else
                    {
                        // No plan for this activity: the right side and the study and export state
                        // are cleared on the Swing thread.
                        SwingUtilities.invokeLater(() ->
                        {
                            COMP_RIGHT.removeAll();
                            cleanUpPanel();
                            lastPanel = null;
                            lastQP = null;
                            studyQueryPlan.setEnabled(false);
                            exportPlan.setEnabled(false);
                            if (COMP_LEFT.getParent() instanceof JSplitPane)
                            {
                                JSplitPane splitPane = (JSplitPane) COMP_LEFT.getParent();
                                // This is needed to resize the divider. not very elegant
                                splitPane.setDividerLocation(splitPane.getDividerLocation());
                            }
                        });
                    }
                }
                // Only reached when no earlier return happened, so skipped and in-place-updated
                // requests leave prev as it was.
                prev = activity;
            }
            catch (Exception ex)
            {
                // Any failure is logged. State already changed above, such as the stop action,
                // stays as it is.
                LOGGER.error("Error while refreshing row", ex);
            }
        }
    }

    /**
     * Saves the names of the monitored servers, e.g. ["A","B"], or ["AD"] when none is ticked,
     * writes the config in the background, and gives the handler the updated rows.
     */
    private void refreshServers(ServerMonitorTableModel db)
    {
        List<ServerMonitor> dataVector = db.getDataVector();
        JsonArray arr = new JsonArray();
        dataVector.stream().filter(ServerMonitor::isMonitor).forEach(sm -> arr.add(sm.getServer().getUniqueProviderName()));
        if (arr.size() == 0)
            arr.add(ALL_DISABLED);
        ConfigHandler.getConfig().setConfigValue(VIEW_CONFIG_ACTIVITY_MONITOR_DATABASES, arr);
        ConfigHandler.saveInBackground();
        handler.setMonitorServers(dataVector);
    }

    /**
     * The finally block still releases listeners, the frame and the plan resources if
     * handler.close throws. The fields are then nulled to drop references.
     */
    @Override
    public void close() throws IOException
    {
        try
        {
            handler.close();
        }
        finally
        {
            listenerRegistry.close();
            frame.dispose();
            cleanUpPanel();
            frame = null;
            handler = null;
            lastQP = null;
            stopAction = null;
            lastPanel = null;
            studyQueryPlan = null;
            exportPlan = null;
            prev = null;
            toggleQueryPlan = null;
            monitoringPanel = null;
            listenerRegistry = null;
        }
    }

}
