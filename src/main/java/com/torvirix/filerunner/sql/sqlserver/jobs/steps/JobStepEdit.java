/*
 * Opens a dialog that adds or edits one SQL Server Agent job step, binding its Swing controls to a
 * SQLServerJobStepModel through an APresenter. Both public entry points end in jobEditInternal,
 * which builds the view, the advanced panel and the command panel, registers the bindings and only
 * then loads the step with setObject. Picking a command type calls setCommandType, which rebinds
 * the proxy and history-log lists for the chosen subsystem and shows or hides the fields that
 * apply. Save checks the step's name, passes the step to job.addStep and disposes the dialog;
 * Cancel only disposes it.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.IFeedback;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.core.executors.RecurringExecutionContext;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerAgentJobServer;
import com.torvirix.filerunner.sql.sqlserver.jobs.SQLServerJob;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.editors.ALookupEditor;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.IProperty;
import com.siggemannen.core.Tuple;
import com.siggemannen.functional.throwing.ThrowingConsumer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public class JobStepEdit
{
    /**
     * Config key that remembers whether the advanced panel is open; it is read when the dialog
     * opens and rewritten on every toggle.
     */
    private static final String VIEW_SQLSERVER_JOBS_STEPS_VIEW_ADVANCED = "view.sqlserver.jobs.steps.view.advanced";

    /**
     * The job's server is cast to SQLServerAgentJobServer, so a job whose server is of another
     * type fails here with a ClassCastException.
     */
    public void jobStepEdit(SQLServerJob job, SQLServerJobStep step, IFeedback feedback)
    {
        this.jobEditInternal(job, step, (SQLServerAgentJobServer) job.getJobServer(), feedback);
    }

    /**
     * A new step starts with the T-SQL subsystem, so setCommandType and the proxy lookup, which
     * both read the step's subsystem, have a value to switch on.
     */
    public void jobStepAdd(SQLServerJob job, IFeedback feedback)
    {
        SQLServerJobStep step = new SQLServerJobStep();
        step.setSubsystem(Subsystem.TSQL_SUBSYSTEM);
        this.jobEditInternal(job, step, (SQLServerAgentJobServer) job.getJobServer(), feedback);
    }

    private void jobEditInternal(SQLServerJob job, SQLServerJobStep step, SQLServerAgentJobServer server, IFeedback feedback)
    {
        List<Subsystem> subs = server.getSubSystems();
        JMemoryDialog jd = new JMemoryDialog(null, "Add/edit job step", true, "sql-server-step-add");

        JobStepEditView view = new JobStepEditView();
        jd.getContentPane().add(view);
        jd.pack();
        jd.centerOnCorrectScreen(null);

        // Created once and reused: handleAdvanceButton only adds or removes this same instance.
        JobStepAdvancedPanel panel = new JobStepAdvancedPanel();


        APresenter<SQLServerJobStep, SQLServerJobStepModel, JobStepEditView> presenter = new APresenter<SQLServerJobStep, SQLServerJobStepModel, JobStepEditView>(
                        new SQLServerJobStepModel(), view)
        {
            @Override
            protected void initBindings()
            {
                bind(view.stepNameText).to(this.model.stepName);
                bind(view.stepCommandType).to(subs, this.model.subsystem);
                bind(panel.retryCountSpinner).to(this.model.retryAttempts, null, 0, 1);
                bind(panel.retryInterval).to(this.model.retryInterval, null, 0, 1);
                bind(panel.filePath).to(this.model.outputFileName);
                // Both action combos offer the same list, taken from the job for this step.
                bind(panel.failureCombo).to(job.getActionsForStep(step), this.model.onFailure);
                bind(panel.successCombo).to(job.getActionsForStep(step), this.model.onSuccess);
                // Each log combo gets its own ArrayList copy of the shared static list.
                bind(panel.logToFile).to(new ArrayList<>(SQLServerJobStep.FILE_LOG_LIST), this.model.fileLog);
                bind(panel.logToTable).to(new ArrayList<>(SQLServerJobStep.TABLE_LOG_LIST), this.model.historyLog);
                bind(panel.stepLogTable).to(new ArrayList<>(SQLServerJobStep.STEP_LOG_LIST), this.model.stepHistoryLog);
                // This proxy list uses the step's subsystem at open time; setCommandType rebinds
                // it whenever the type changes.
                bind(view.runAsProxy).to(getSupportedProxiesForJob(server, (step != null ? step.getSubsystem() : Subsystem.TSQL_SUBSYSTEM)), this.model.proxy);
            }
        };
        // Bound before setObject below, so the command panel's controls are already bound when the
        // step is loaded.
        JobStepSQLPanel commandPanel = bindCommand(server, presenter);

        // Decides whether the path field is enabled from the file-log value on the step object,
        // not from the model.
        panel.logToFile.addActionListener(al -> enableFilePanel(step, panel));


        presenter.setObject(step);

        view.stepCommandType.adjustDropDownMenuWidth(f -> ((Subsystem) f).getLabel());
        view.stepCommandType.setRenderer(new LabelledCellRenderer(true));
        // One renderer instance is shared by all the plain combos.
        LabelledCellRenderer defaultRenderer = new LabelledCellRenderer();
        panel.failureCombo.setRenderer(defaultRenderer);
        panel.successCombo.setRenderer(defaultRenderer);
        panel.logToFile.setRenderer(defaultRenderer);
        panel.logToTable.setRenderer(defaultRenderer);
        panel.stepLogTable.setRenderer(defaultRenderer);
        view.runAsProxy.setRenderer(defaultRenderer);

        enableFilePanel(step, panel);

        view.advancedSettingButton.addActionListener(al -> handleAdvanceButton(view, panel));
        // Restores the saved toggle, which defaults to off; the direct handleAdvanceButton call
        // below applies it to the panel and writes it back.
        view.advancedSettingButton.setSelected(ConfigHandler.getConfig().getBooleanConfigValue(VIEW_SQLSERVER_JOBS_STEPS_VIEW_ADVANCED, false));
        handleAdvanceButton(view, panel);

        // The listener handles later changes, and the direct call sets up the fields for the
        // initial subsystem; setCommandType reads the subsystem from the step itself.
        view.stepCommandType.addActionListener(e -> setCommandType(server, step, presenter, commandPanel, panel));
        setCommandType(server, step, presenter, commandPanel, panel);

        // Each click starts a fresh cache, so a cached user list lasts only for that lookup
        // editor. No lookup opens when the step has no database.
        commandPanel.browseUsersButton.addActionListener(al -> {
            Map<String, List<String>> cache = new HashMap<>();
            String database = step.getDatabase();
            if (database != null)
            {
                RecurringExecutionContext context = new RecurringExecutionContext();
                DatabaseUserLookupEditor dul = new DatabaseUserLookupEditor(s -> {
                    if (s != null)
                    {
                        // A null selection leaves the user name unchanged.
                        presenter.getModel().userName.setValue(s);
                    }
                }, null, "Browse database users", new ALookupEditor.CallbackLookup<List<String>>()
                {
                    @Override
                    public Boolean apply0(ThrowingConsumer<List<String>> arg0) throws Throwable
                    {
                        // A cached list is handed over at once and true is returned. Otherwise
                        // server.getUsers runs through the execution context, its result is stored
                        // under the database and passed to arg0, and false is returned.
                        if (cache.containsKey(database))
                        {
                            arg0.accept(cache.get(database));
                            return true;
                        }
                        context.execute(() -> cache.computeIfAbsent(database, d -> server.getUsers(database)), arg0);
                        return false;
                    }
                });
                dul.present("");
            }
        });

        view.saveStepButton.addActionListener(al -> {
            // An invalid step shows the joined error text and keeps the dialog open.
            Tuple<String, Boolean> validation = validateStep(step);
            if (!validation.second())
            {
                feedback.showMessage(view, "Step isn't valid: " + validation.first());
                return;
            }
            job.addStep(step);
            jd.setVisible(false);
            jd.dispose();
        });
        view.cancelButton.addActionListener(a -> {
            jd.setVisible(false);
            jd.dispose();
        });

        jd.setVisible(true);
    }

    /**
     * Enables the output-file path only when the step's file-log item holds a value other than
     * Integer 0: a value of 0 or null disables it, and 2 enables it.
     */
    private void enableFilePanel(SQLServerJobStep step, JobStepAdvancedPanel panel)
    {
        panel.filePath.setEnabled(step.getFileLog().getValue() != null && !step.getFileLog().getValue().equals(0));
    }

    /**
     * The only rule is a non-empty step name. Errors are comma-joined into first with false as
     * second, and a valid step gives ("", true).
     */
    private Tuple<String, Boolean> validateStep(SQLServerJobStep step)
    {
        List<String> errors = new ArrayList<>();
        if (StringUtils.isEmpty(step.getStepName()))
        {
            errors.add("Step name must be entered");
        }
        if (errors.size() > 0)
        {
            return Tuple.of(String.join(",", errors), false);
        }
        return Tuple.of("", true);
    }

    /**
     * Both branches clear the advanced container first, so the panel is never added twice. The
     * parent is revalidated because the container's visibility changes the dialog layout, then the
     * state is saved and the window repacked.
     */
    private void handleAdvanceButton(JobStepEditView view, JobStepAdvancedPanel panel)
    {
        if (view.advancedSettingButton.isSelected())
        {
            view.advancedPanel.removeAll();
            view.advancedPanel.setVisible(true);
            view.advancedPanel.add(panel, BorderLayout.CENTER);
            view.advancedPanel.revalidate();
            view.advancedPanel.getParent().revalidate();
        }
        else
        {
            view.advancedPanel.removeAll();
            view.advancedPanel.revalidate();
            view.advancedPanel.setVisible(false);
            view.advancedPanel.getParent().revalidate();
        }
        ConfigHandler.getConfig().setConfigValue(VIEW_SQLSERVER_JOBS_STEPS_VIEW_ADVANCED, view.advancedSettingButton.isSelected());
        packView(view);
    }

    /**
     * Repacks the enclosing window and does nothing while the view has no Window ancestor.
     */
    private void packView(JobStepEditView view)
    {
        Component c = view.getTopLevelAncestor();
        if (c instanceof Window)
        {
            Window w = (Window) c;
            w.pack();
        }
    }

    /**
     * Replaces the step content with a fresh JobStepSQLPanel and binds its command, database,
     * exit-code and user controls to the model.
     */
    private JobStepSQLPanel bindCommand(SQLServerAgentJobServer server, APresenter<SQLServerJobStep, SQLServerJobStepModel, JobStepEditView> presenter)
    {
        JobStepEditView view = presenter.getView();
        view.stepContentPanel.removeAll();
        List<String> dbs = new ArrayList<>();
        try
        {
            dbs = server.getServerDatabase().getDatabases();
        }
        catch (SQLException e)
        {
            // If listing the databases fails, the error is shown and the database combo gets an
            // empty list.
            e.printStackTrace();
            JOptionPane.showMessageDialog(view, "Could not load the server's databases: " + e.getMessage(), "Add/edit job step", JOptionPane.ERROR_MESSAGE);
        }
        // Sorts without regard to case: master, Accounting, tempdb becomes Accounting, master,
        // tempdb.
        dbs.sort(Comparator.comparing(String::toLowerCase));
        JobStepSQLPanel stepSQLPanel = new JobStepSQLPanel();
        view.stepContentPanel.add(stepSQLPanel, BorderLayout.CENTER);
        presenter.bind(stepSQLPanel.sqlTextArea).to(presenter.getModel().command);
        presenter.bind(stepSQLPanel.jobStepSQLDatabase).to(dbs, presenter.getModel().database);
        presenter.bind(stepSQLPanel.processExitCodeText).toNumber(presenter.getModel().cmdexec_success_code);
        // The user combo is editable and has no preset items; names are typed or filled in by the
        // browse button.
        presenter.bind(stepSQLPanel.userCombo).asEditable().to(Arrays.asList(), presenter.getModel().userName);
        view.stepContentPanel.revalidate();
        return stepSQLPanel;
    }

    /**
     * The defaults below hold for any subsystem not named in the switch: plain-text syntax, the
     * proxy shown, no server, database or exit-code fields, and the non-T-SQL history-log list.
     */
    private void setCommandType(SQLServerAgentJobServer server, SQLServerJobStep step, APresenter<SQLServerJobStep, SQLServerJobStepModel, JobStepEditView> presenter, JobStepSQLPanel commandPanel, JobStepAdvancedPanel panel)
    {
        JobStepEditView view = presenter.getView();
        List<SQLServerAgentProxy> applicable = getSupportedProxiesForJob(server, step);
        presenter.bind(view.runAsProxy).to(applicable, presenter.getModel().proxy, true);
        String syntaxStyle = "text/plain";
        boolean serverAvailable = false;
        boolean cmd_return = false;
        boolean database_visible = false;
        boolean proxy_visible = true;
        boolean runAsUserName = false;
        List<TextListItem<Integer>> logList = SQLServerJobStep.TABLE_LOG_LIST_NON_TSQL;

        // Matches on the subsystem's name, so names must equal these case-sensitive strings
        // exactly to change the defaults.
        switch (step.getSubsystem().getName())
        {
            case "ANALYSISQUERY":
                serverAvailable = true;
                syntaxStyle = "text/tsql";
                database_visible = true;
                break;
            case "ANALYSISCOMMAND":
                serverAvailable = true;
                syntaxStyle = "text/xml";
                break;
            case "QueueReader":
                database_visible = true;
                serverAvailable = true;
                break;
            case "TSQL":
                syntaxStyle = "text/tsql";
                database_visible = true;
                proxy_visible = false;
                runAsUserName = true;
                logList = SQLServerJobStep.TABLE_LOG_LIST;
                break;
            case "CmdExec":
                syntaxStyle = "text/bat";
                cmd_return = true;
                break;
        }

        // Rebinding swaps the options. If the current choice is not in the new list, it falls back
        // to the first entry; for example, moving from TSQL to CmdExec with an option that the
        // non-T-SQL list lacks resets the choice.
        presenter.bind(panel.logToTable).to(logList, presenter.getModel().historyLog, true);

        if (!logList.contains(presenter.getModel().historyLog.getValue()))
        {
            presenter.getModel().historyLog.setValue(logList.get(0));
        }

        commandPanel.serverLabel.setVisible(serverAvailable);
        commandPanel.serverField.setVisible(serverAvailable);

        commandPanel.processExitCodeText.setVisible(cmd_return);
        commandPanel.processExitLabel.setVisible(cmd_return);

        commandPanel.sqlTextArea.setSyntaxEditingStyle(syntaxStyle);

        commandPanel.jobStepSQLDatabase.setVisible(database_visible);
        commandPanel.databaseLabel.setVisible(database_visible);

        view.runAsProxy.setVisible(proxy_visible);
        commandPanel.runAsLabel.setVisible(runAsUserName);
        commandPanel.userCombo.setVisible(runAsUserName);
        commandPanel.browseUsersButton.setVisible(runAsUserName);
        view.runAsProxyLabel.setVisible(proxy_visible);

        // Runs after the syntax style is set on the text area.
        TextPaneUtil.configureSyntaxTextArea(commandPanel.sqlTextArea);

        packView(view);
    }

    /**
     * Keeps the proxies whose id is null or appears in the set mapped to the subsystem's id; a
     * subsystem with no entry keeps only the null-id proxies. With ids null, 3 and 5 and a set
     * {5}, null and 5 remain, in list order.
     */
    private List<SQLServerAgentProxy> getSupportedProxiesForJob(SQLServerAgentJobServer server, Subsystem step)
    {
        List<SQLServerAgentProxy> proxies = server.getProxies();
        Map<Integer, Set<Integer>> proxysubs = server.getProxySubsystems();
        Set<Integer> proxset = proxysubs.get(step.getSubsystem_id());
        if (proxset == null)
        {
            proxset = new HashSet<>();
        }
        List<SQLServerAgentProxy> applicable = new ArrayList<>();
        for (SQLServerAgentProxy prox : proxies)
        {
            if (prox.getProxy_id() == null || proxset.contains(prox.getProxy_id()))
            {
                applicable.add(prox);
            }
        }
        return applicable;
    }

    /**
     * Overload that uses the step's current subsystem.
     */
    private List<SQLServerAgentProxy> getSupportedProxiesForJob(SQLServerAgentJobServer server, SQLServerJobStep step)
    {
        return getSupportedProxiesForJob(server, step.getSubsystem());
    }

    /**
     * Each property is looked up by the name string given, and the bindings in this class read and
     * write through these fields.
     */
    static class SQLServerJobStepModel extends AModel<SQLServerJobStep>
    {
        IProperty<String> jobId = getProperty("jobId");
        IProperty<String> stepId = getProperty("stepId");
        IProperty<Integer> stepNumber = getProperty("stepNumber");
        IProperty<String> stepName = getProperty("stepName");
        IProperty<Subsystem> subsystem = getProperty("subsystem");
        IProperty<String> command = getProperty("command");
        IProperty<StepAction> onSuccess = getProperty("onSuccess");
        IProperty<StepAction> onFailure = getProperty("onFailure");
        IProperty<String> database = getProperty("database");
        IProperty<String> userName = getProperty("userName");
        IProperty<Integer> retryAttempts = getProperty("retryAttempts");
        IProperty<Integer> retryInterval = getProperty("retryInterval");
        IProperty<String> outputFileName = getProperty("outputFileName");
        IProperty<Boolean> includeInStepHistory = getProperty("includeInStepHistory");
        IProperty<Boolean> overwriteToTable = getProperty("overwriteToTable");
        IProperty<Integer> cmdexec_success_code = getProperty("cmdexec_success_code");
        IProperty<TextListItem<Integer>> fileLog = getProperty("fileLog");
        IProperty<TextListItem<Integer>> historyLog = getProperty("historyLog");
        IProperty<TextListItem<Integer>> stepHistoryLog = getProperty("stepHistoryLog");
        IProperty<SQLServerAgentProxy> proxy = getProperty("proxy");
    }
}
