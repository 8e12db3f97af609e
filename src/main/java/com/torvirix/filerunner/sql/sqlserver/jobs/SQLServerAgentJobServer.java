/*
 * Manages one SQL Server Agent job server: it loads the agent's subsystems, proxies and users from
 * the server, loads the job list, runs job commands and drives the Swing dialog used to create and
 * edit a job. A generic command enters through execute, which either runs a command object against
 * serverDatabase directly or queues it on a background runner through wrap. Editing and saving
 * first pass through precheckJob, which can block the save or rewrite the last step's actions.
 * setJobInView wires a JobEditView to a job by binding fields to a model, filling the step and
 * schedule tables and attaching button listeners. Subsystems, proxies and proxy mappings are
 * cached after their first successful load, and getJobs and cleanup share the load command and a
 * shutdown flag.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.completion.ADBCompletionProvider.Wrapee;
import com.torvirix.filerunner.core.Feedbacker;
import com.torvirix.filerunner.core.IFeedback;
import com.torvirix.filerunner.core.IFeedback.IFeedbackResult;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.sqlserver.jobs.commands.AJobCommand;
import com.torvirix.filerunner.sql.sqlserver.jobs.commands.DeleteCommand;
import com.torvirix.filerunner.sql.sqlserver.jobs.commands.HistoryCommand;
import com.torvirix.filerunner.sql.sqlserver.jobs.commands.LoadCommand;
import com.torvirix.filerunner.sql.sqlserver.jobs.commands.LoadJobDetailsCommand;
import com.torvirix.filerunner.sql.sqlserver.jobs.commands.RunCommand;
import com.torvirix.filerunner.sql.sqlserver.jobs.commands.SaveCommand;
import com.torvirix.filerunner.sql.sqlserver.jobs.commands.StopCommand;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.JobScheduleModel;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.ScheduleEdit;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.JobStepEdit;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.JobStepTableModel;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.SQLServerAgentProxy;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.SQLServerJobStep;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.StepAction;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.StepAction.ActionType;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.Subsystem;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.activity.SQLRunner;
import com.torvirix.filerunner.view.core.DatabaseUtils;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.core.LabelledColumnCellRenderer;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.filerunner.view.jobs.ICommand;
import com.torvirix.filerunner.view.jobs.IJob;
import com.torvirix.filerunner.view.jobs.IJobObject;
import com.torvirix.filerunner.view.jobs.IJobServer;
import com.torvirix.filerunner.view.jobs.IJobServerManager;
import com.torvirix.filerunner.view.jobs.IJobStep;
import com.torvirix.filerunner.view.jobs.JobEditView;
import com.torvirix.filerunner.view.jobs.JobHistoryParams;
import com.torvirix.filerunner.view.jobs.StandardJobCommand;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.IProperty;
import com.siggemannen.core.ListUtils;
import com.siggemannen.functional.throwing.ThrowingSupplier;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;
import com.siggemannen.view.multiple.MultipleUIBackgroundRunner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.TableCellEditor;

import lombok.SneakyThrows;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLServerAgentJobServer implements IJobServer {

    /**
     * Title shared by every message dialog that precheckJob shows when validation fails.
     */
    private static final String ERROR_IN_VALIDATION = "Error in validation";
    /**
     * Server connection behind every query and command here; each msdb lookup wraps it in a
     * ServerDatabase aimed at the msdb database.
     */
    private Database serverDatabase;

    /**
     * Display name; getLabel prefers it over the database label when it is not empty.
     */
    private String name;
    /**
     * Identity of the server: equals and hashCode compare only this value.
     */
    private String id;
    private boolean enabled = true; // TODO: actually check enabled/not enabled

    /**
     * Owning manager, handed to copies and returned as the job server manager.
     */
    private final transient SQLServerJobManager manager;
    /**
     * Used to ask the user questions, as in the delete-history choice, and passed on to the step
     * editor.
     */
    private final transient IFeedback feedback;

    // No point in consuming either loading them now or loading them each time
    private List<Subsystem> subsystems;
    /**
     * The cached lists and map are null until their first load; null makes the matching getter
     * query the server, while a non-null value, even an empty one, is reused.
     */
    private List<SQLServerAgentProxy> proxies;
    /**
     * Maps a subsystem id to the set of proxy ids allowed for it.
     */
    private Map<Integer, Set<Integer>> proxySystems;

    /**
     * Created on the first getJobs call and reused afterwards, so its executing state can stop
     * overlapping loads.
     */
    private LoadCommand loadCommand;

    /**
     * Volatile so that getJobs calls from other threads see a shutdown started by cleanup.
     */
    private volatile boolean shuttingDown = false;

    /**
     * Read and written only under this object's lock; it stays true from the moment a load is
     * claimed until execute returns, covering the gap before loadCommand reports that it is
     * executing.
     */
    private boolean loadStarting = false;

    // TMP
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerAgentJobServer.class);

    // TODO: remove jobs?

    public SQLServerAgentJobServer(SQLServerJobManager manager, IFeedback feedback) {
        // Only the collaborators are set; serverDatabase, name and id come later through setters.
        this.manager = manager;
        this.feedback = feedback;
    }

    /**
     * The copy gets new list and map containers for the caches but keeps the same elements and the
     * same inner proxy sets; the load command object itself is shared with the original.
     */
    @Override
    public IJobServer createCopy() {
        SQLServerAgentJobServer copy = new SQLServerAgentJobServer(manager, feedback);
        copy.serverDatabase = this.serverDatabase;
        copy.name = this.name;
        copy.id = this.id;
        copy.enabled = this.enabled;
        copy.subsystems = this.subsystems != null ? new ArrayList<>(this.subsystems) : this.subsystems;
        copy.proxies = this.proxies != null ? new ArrayList<>(this.proxies) : this.proxies;
        copy.proxySystems = this.proxySystems != null ? new HashMap<>(this.proxySystems) : this.proxySystems;
        copy.loadCommand = this.loadCommand;
        return copy;
    }

    @Override
    public IJobServerManager getJobServerManager() {
        return manager;
    }

    /**
     * Falls back to the database label when no name is set, and returns null when neither is
     * available.
     */
    @Override
    public String getLabel() {
        // TODO: notify label changed (?)
        if (StringUtils.isNotEmpty(name)) {
            return name;
        } else if (serverDatabase != null) {
            return serverDatabase.getLabel();
        }

        return null;
    }

    @Override
    public Color getColor() {
        return DatabaseUtils.getColor(serverDatabase);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void execute(ICommand command) {
        // TODO: use
        // TODO: (?) Or instead: remove this method from this class: listen for changes to "execute
        // commands" -> get values -> check value with isEnabled(), supports(), needsParameters()
        // and execute if all is well
    }

    @Override
    public boolean supports(ICommand command) {
        // TODO: supported commands
        return false;
    }

    /**
     * Runs the msdb subsystem procedure once and caches the result. If the query reports an error,
     * the cache becomes a list holding only the T-SQL subsystem. Exceptions escaping the runner
     * are swallowed, so the cache may stay null and the next call queries again. Callers always
     * get a new list and never an empty null.
     */
    @SneakyThrows
    public List<Subsystem> getSubSystems() {
        if (subsystems == null) {
            // The runner is opened in try-with-resources so the connection is closed once the
            // callbacks have run.
            try (SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"), "exec sp_enum_sqlagent_subsystems_internal")) {
                runner.runQuery((rs, count) -> {
                    List<Subsystem> subsystems = new ArrayList<>();
                    while (rs.next()) {
                        Subsystem s = new Subsystem();
                        s.setName(rs.getString("subsystem"));
                        s.setDescription(rs.getString("description"));
                        s.setSubsystem_id(rs.getInt("subsystem_id"));
                        subsystems.add(s);
                    }
                    this.subsystems = subsystems;
                }, onError -> {
                    // Fallback so the step editor still offers at least the T-SQL subsystem.
                    List<Subsystem> subs = new ArrayList<>();
                    subs.add(Subsystem.TSQL_SUBSYSTEM);
                    this.subsystems = subs;
                });
            } catch (Exception e) {
                // NOSONAR
            }
        }

        // A new list is returned so callers cannot change the cache.
        return subsystems != null ? new ArrayList<>(subsystems) : new ArrayList<>();
    }

    /**
     * Loads proxies once from msdb, always placing the default proxy first, ahead of the rows
     * returned by the server. On a query error only the default proxy is cached.
     */
    @SneakyThrows
    public List<SQLServerAgentProxy> getProxies() {
        if (proxies == null) {
            try (SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"), "exec sp_help_proxy")) {
                runner.runQuery((rs, count) -> {
                    List<SQLServerAgentProxy> proxies = new ArrayList<>();
                    // The default entry is added before the server rows, so it is the first choice
                    // in any list built from this.
                    proxies.add(SQLServerAgentProxy.DEFAULT_PROXY);

                    while (rs.next()) {
                        SQLServerAgentProxy s = new SQLServerAgentProxy();
                        s.setProxy_id(rs.getInt("proxy_id"));
                        s.setName(rs.getString("name"));
                        s.setEnabled(rs.getBoolean("enabled"));
                        proxies.add(s);
                    }
                    this.proxies = proxies;
                }, onError -> {
                    // Same fallback as the success path starts with, so the list is never empty
                    // once loaded.
                    List<SQLServerAgentProxy> subs = new ArrayList<>();
                    subs.add(SQLServerAgentProxy.DEFAULT_PROXY);
                    this.proxies = subs;
                });
            } catch (Exception e) {
                // NOSONAR
            }
        }

        List<SQLServerAgentProxy> ret = proxies != null ? new ArrayList<>(proxies) : new ArrayList<>();
        // A size of one means only the default proxy exists, so an empty mapping is cached and
        // getProxySubsystems will not query the server.
        if (ret.size() == 1) {
            proxySystems = new HashMap<>();
        }
        return ret;
    }

    /**
     * Builds the subsystem-to-proxies map from msdb once. On a query error nothing is cached, so
     * the next call retries. A new HashMap is returned, although its sets are the cached ones.
     */
    @SneakyThrows
    public Map<Integer, Set<Integer>> getProxySubsystems() {
        if (proxySystems == null) {
            try (SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, "msdb"), "exec sp_enum_proxy_for_subsystem")) {
                runner.runQuery((rs, count) -> {
                    Map<Integer, Set<Integer>> proxies = new HashMap<>();

                    while (rs.next()) {
                            int subsystem = rs.getInt("subsystem_id");
                            int proxy = rs.getInt("proxy_id");
                            // Groups proxies by subsystem; for rows (3,1) and (3,2) as (subsystem,
                            // proxy) the map becomes {3 -> {1, 2}}.
                            proxies.computeIfAbsent(subsystem, k -> new HashSet<>()).add(proxy);
                    }

                    proxySystems = proxies;
                }, onError -> {
                    // ignore
                });
            } catch (Exception e) {
                // NOSONAR
            }
        }

        return proxySystems != null ? new HashMap<>(proxySystems) : new HashMap<>();
    }

    /**
     * Lists user names in the given database with a query read from a resource file. Nothing is
     * cached, null names are skipped, and any failure yields the names gathered so far, often an
     * empty list.
     */
    @SneakyThrows
    public List<String> getUsers(String database) {
        List<String> users = new ArrayList<>();
        try (SQLRunner runner = new SQLServerRunner(new ServerDatabase(serverDatabase, database), AJobCommand.readQueryString("sqlserver_job_users.sql"))) {
            runner.runQuery((rs, count) -> {
                while (rs.next()) {
                    String name = rs.getString("name");
                    if (name != null) {
                        users.add(name);
                    }
                }
            }, onError -> {
                // ignore
            });
        } catch (Exception e) {
            // NOSONAR
        }

        return users;
    }

    @Override
    public void getJobs(Consumer<List<IJob>> jobsConsumer) {
        // After cleanup no new loads start and the consumer is never called.
        if (shuttingDown) {
            return;
        }

        // TODO: make non-concurrent
        synchronized (this) {
            // The check, the lazy creation and the claim happen under one lock, so only one caller
            // can start a load.
            if (loadCommand == null) {
                createLoadCommand();
            }

            // A second caller returns at once without calling its consumer, since a load is
            // already starting or running.
            if (loadStarting || loadCommand.isExecuting()) {
                // Doesn't execute
                return;
            }
            loadStarting = true;
        }

        // The load runs outside the lock; the finally block releases the claim even if execute
        // throws.
        try {
            loadCommand.execute(jobsConsumer);
        } finally {
            synchronized (this) {
                loadStarting = false;
            }
        }
    }

    private void createLoadCommand() {
        this.loadCommand = new LoadCommand(this, serverDatabase);
    }

    /**
     * Commands that act on a whole job get a list whose first element is the job, so only that
     * element is used.
     */
    private SQLServerJob getJob(List<IJobObject> jobObjects) {
        return (SQLServerJob) jobObjects.get(0); // Should only execute on "job" level (IJob) so always use first/only element
    }

    /**
     * Dispatches on the command by identity. RUN, STOP, DELETE, ENABLE, DISABLE and SAVE go
     * through wrap with the given runner, so they are queued when a runner exists. HISTORY passes
     * a null runner, so it always runs in the calling thread and returns its real result. VALIDATE
     * and EDIT run locally with dialogs, and any other command yields an error result naming it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <E> ICommandResult<IJobObject> execute(ICommand command, E parameters, List<IJobObject> jobObjects, MultipleUIBackgroundRunner runner) {
        if (command == StandardJobCommand.RUN) {
            // Doesn't use parameters
            return wrap(() -> new RunCommand().execute(serverDatabase, jobObjects), runner).get();
        } else if (command == StandardJobCommand.STOP) {
            // Doesn't use parameters
            return wrap(() -> new StopCommand().execute(serverDatabase, jobObjects), runner).get();
        } else if (command == StandardJobCommand.DELETE) {
            // The three buttons map to FIRST (delete history), SECOND (keep history) and THIRD
            // (cancel).
            IFeedbackResult result = feedback.showMessage(new Feedbacker("Do you want to delete job history?").buttons("Delete history", "Keep history", "Cancel delete"));
            // Closing the dialog counts as cancelling, the same as the third button.
            if (result != IFeedbackResult.CLOSED && result != IFeedbackResult.THIRD) {
                return wrap(() -> new DeleteCommand().execute(serverDatabase, jobObjects, result == IFeedbackResult.FIRST), runner).get();
            } else {
                // cancelled
                return CommandResult.cancelled();
            }
        } else if (command == StandardJobCommand.ENABLE || command == StandardJobCommand.DISABLE) {
            // Every object must be a SQLServerJob; the enabled flag is set on each before one save
            // is issued for the whole list.
            for (IJobObject object : jobObjects) {
                if (object instanceof SQLServerJob) {
                    ((SQLServerJob) object).setEnabled(command == StandardJobCommand.ENABLE);
                } else {
                    return new CommandResult(jobObjects, "Cannot enable object type");
                }
            }

            return wrap(() -> new SaveCommand().execute(serverDatabase, jobObjects), runner).get();
        } else if (command == StandardJobCommand.SAVE) {
            return wrap(() -> new SaveCommand().execute(serverDatabase, jobObjects), runner).get();
        } else if (command == StandardJobCommand.HISTORY) {
            // Requires parameters
            return wrap(() -> new HistoryCommand().execute(serverDatabase, jobObjects, (JobHistoryParams) parameters), null).get();
        } else if (command == StandardJobCommand.VALIDATE) {
            // Doesn't use parameters
            SQLServerJob job = getJob(jobObjects);
            // Validation may show dialogs and may change the last step, as precheckJob does for
            // editing.
            boolean check = precheckJob(job);
            return check ? new CommandResult() : new CommandResult(jobObjects, "Validation failed");
        } else if (command == StandardJobCommand.EDIT) {
            SQLServerJob job = getJob(jobObjects);
            JobEditView jobEdit = new JobEditView();

            // Overrides closing so that an OK close (status 1) goes through precheckJob and leaves
            // the dialog open when the check fails; any other status closes at once.
            JMemoryDialog jm = new JMemoryDialog(null, "Edit job", true, "sql-server-edit-job") {
                @Override
                protected void doClose(int retStatus) {
                    if (retStatus == 1) {
                        // Check job before exit
                        if (precheckJob(job)) {
                            super.doClose(retStatus);
                        }
                    } else {
                        super.doClose(retStatus);
                    }
                }
            };
            // The dialog is built and placed before the job details finish loading in the
            // background.
            jm.setContent(jobEdit, true);
            jm.pack();
            jm.centerOnCorrectScreen(null);

            // Load all job parameters
            UIBackgroundRunner.execute(new UIOptionBuilderSupplier<>(() -> loadFullJob(job), given -> {
                // When the full job has loaded it is put into the view; on failure the user sees
                // an error and the dialog is hidden.
                ICommandResult commandResult = (ICommandResult) given;
                if (commandResult.isOK()) {
                    // Load
                    setJobInView(jobEdit, job);
                } else {
                    // error
                    showErrorMessage("Could not load job: " + commandResult, "Error loading job");
                    jm.setVisible(false);
                }
            })
            .title("Loading job", "Busy loading job", "Cancel loading")
            .mainPanel(jm)
            .build());

            // The return status is read after setVisible returns, so the save below runs only
            // after the user has closed the dialog with OK.
            jm.setVisible(true);

            // The save runs in the background; only the exception of the first detail of a failed
            // result is shown.
            if (jm.getReturnStatus() == 1) {
                // Save the job
                UIBackgroundRunner.execute(new UIOptionBuilderSupplier<>(() -> new SaveCommand().execute(serverDatabase, job), given -> {
                    ICommandResult<IJobObject> commandResult = (ICommandResult<IJobObject>) given;
                    if (!commandResult.isOK()) {
                        commandResult.getDetails().get(0).getException().ifPresent(ex -> {
                            JXErrorPane.showDialog(null, new ErrorInfo("Error saving command", "Error while saving", null, null, ex, Level.SEVERE, null));
                            // TODO: handle errors
                        });
                    }
                }).title("Saving job", "Saving job:" + job.getName(), "Cancel").build());
            }

            // OK maps to a plain success result, any other close to cancelled, whatever the
            // background save later reports.
            return jm.getReturnStatus() == 1 ? new CommandResult() : CommandResult.cancelled();
        }

        return new CommandResult(jobObjects, "Unsupported command:" + command);
    }

    /**
     * Returns true when the job may be saved. Rejected in order: no steps, an empty or null name,
     * a step that targets itself, a duplicate step number, a duplicate step name, a missing start
     * step, and a go-to target that does not exist. Each rejection shows a message. Finally the
     * last step in list order is checked for actions that lead to a next step, and the user may
     * fix, keep or cancel.
     */
    private boolean precheckJob(SQLServerJob job) {
        if (job.getSteps().size() == 0) {
            showErrorMessage("Job doesn't have any steps, at least one step is needed", ERROR_IN_VALIDATION);
            return false;
        } else if (job.getName() == null || job.getName().length() == 0) {
            showErrorMessage("Job doesn't have a name", ERROR_IN_VALIDATION);
            return false;
        }

        // Check so all is not broken data

        Map<Integer, IJobStep> steps = new HashMap<>();
        // Go-to targets of all steps, checked against the known step numbers after the loop.
        Set<Integer> targetSteps = new HashSet<>();
        // Names are wrapped so the set compares them by the wrapper's equality.
        Set<Wrapee> stepNames = new HashSet<>();
        for (int i = 0; i < job.getSteps().size(); i++) {
            SQLServerJobStep step = (SQLServerJobStep) job.getSteps().get(i);
            // Targets of this step only, to detect a step pointing to itself
            Set<Integer> stepTargets = new HashSet<>();
            // Only GO_TO_STEP_X actions carry a target; the other action types are not collected.
            if (step.getOnFailure().getType() == ActionType.GO_TO_STEP_X) {
                stepTargets.add(step.getOnFailure().getStepTo());
            }
            if (step.getOnSuccess().getType() == ActionType.GO_TO_STEP_X) {
                stepTargets.add(step.getOnSuccess().getStepTo());
            }
            targetSteps.addAll(stepTargets);

            if (stepTargets.contains(step.getStepNumber())) {
                showErrorMessage("Step cannot go to itself", ERROR_IN_VALIDATION);
                return false;
            }

            // put returns the previous step at that key, so a non-null result means the number was
            // already used.
            if (steps.put(step.getNumber(), step) != null) {
                showErrorMessage("Duplicate step number:" + step.getNumber(), ERROR_IN_VALIDATION);
                return false;
            }
            if (!stepNames.add(new Wrapee(step.getStepName()))) {
                showErrorMessage("Duplicate step names:" + step.getNumber() + " (" + step.getStepName() + ",", ERROR_IN_VALIDATION);
                return false;
            }
        }

        // The start step id must match a key taken from the step numbers gathered above.
        if (!steps.containsKey(job.getStartStepId())) {
            showErrorMessage("Job start step doesn't exist: " + job.getStartStepId(), ERROR_IN_VALIDATION);
            return false;
        }

        for (Integer i : targetSteps) {
            if (!steps.containsKey(i)) {
                showErrorMessage("Job to step doesn't exist: " + i, ERROR_IN_VALIDATION);
                return false;
            }
        }

        // The last element of the step list is the step that runs last when steps move on by
        // GO_TO_NEXT_STEP.
        SQLServerJobStep s = (SQLServerJobStep) job.getSteps().get(job.getSteps().size() - 1);
        // Example: onSuccess GO_TO_NEXT_STEP and onFailure QUIT_WITH_FAILURE give true and false,
        // so the first branch offers to set onSuccess to QUIT_WITH_SUCCESS.
        boolean successLeadsToVoid = s.getOnSuccess().getType() == ActionType.GO_TO_NEXT_STEP;
        boolean failureLeadsToVoid = s.getOnFailure().getType() == ActionType.GO_TO_NEXT_STEP;

        // Check last steps for next step
        if (successLeadsToVoid != failureLeadsToVoid) {
            // Only the action that points past the end is offered for change; the other is left as
            // it is.
            String changeString = "Change to: " + (successLeadsToVoid ? "\"quit with success\"" : "\"quit with failure\"");
            String keepString = "Keep as is";
            String cancelString = "Cancel saving";
            Object result = JOptionPane.showInputDialog(null,
                    (successLeadsToVoid ? "On success" : "On failure")
                            + " of last step point to next step. Do you want to change "
                            + "the target to: " + (successLeadsToVoid ? "\"quit with success\"" : "\"quit with failure\""),
                    "Change last step", JOptionPane.QUESTION_MESSAGE,
                    null, new Object[] { changeString, keepString, cancelString }, changeString);
            // showInputDialog returns null when the dialog is closed, which is treated like
            // choosing cancel.
            if (result == null) {
                // cancel
                return false;
            } else {
                if (result.equals(changeString)) {
                    if (successLeadsToVoid) {
                        s.setOnSuccess(StepAction.QUIT_WITH_SUCCESS);
                    } else {
                        s.setOnFailure(StepAction.QUIT_WITH_FAILURE);
                    }

                    return true;
                } else {
                    // Keep returns true and leaves the step unchanged; the cancel choice returns
                    // false and blocks the save.
                    return result.equals(keepString);
                }
            }
        } else if (successLeadsToVoid) {
            // Both actions point to a next step, so the offered change sets success to quit with
            // success and failure to quit with failure.
            String changeString = "Change to \"quit with success/failure\"";
            String keepString = "Keep as is";
            String cancelString = "Cancel saving";
            Object result = JOptionPane.showInputDialog(null,
                    "Last step on success/failure point to next step. Do you want to change the target to: quit with appropriate result?",
                    "Change last step", JOptionPane.QUESTION_MESSAGE,
                    null, new Object[] { changeString, keepString, cancelString }, changeString);
            if (result == null) {
                // cancel
                return false;
            } else {
                if (result.equals(changeString)) {
                    s.setOnSuccess(StepAction.QUIT_WITH_SUCCESS);
                    s.setOnFailure(StepAction.QUIT_WITH_FAILURE);

                    return true;
                } else {
                    return result.equals(keepString);
                }
            }
        }

        return true;
    }

    /**
     * Validation and load errors are shown with information styling, not as error dialogs.
     */
    private void showErrorMessage(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Passes the subsystem list, loading it first if needed, so the step details can be matched to
     * subsystems.
     */
    private ICommandResult<IJobObject> loadFullJob(SQLServerJob job) {
        return new LoadJobDetailsCommand().execute(serverDatabase, job, getSubSystems());
    }

    /**
     * Only DELETE and EDIT are reported as needing parameters.
     */
    @Override
    public boolean needsParameters(ICommand command) {
        return ListUtils.in(command, StandardJobCommand.DELETE, StandardJobCommand.EDIT);
    }

    // essentially a command pattern to remove "loading popup" boilerplate
    private ThrowingSupplier<ICommandResult<IJobObject>> wrap(ThrowingSupplier<ICommandResult<IJobObject>> runnable, MultipleUIBackgroundRunner runner) {
        // Without a runner the supplier is returned as is and runs when the caller invokes get.
        // With a runner, get only attaches the work and returns a queued result, and the real
        // result goes to an empty callback.
        if (runner == null) {
            return runnable;
        } else {
            return () -> {
                runner.attachJob(new UIOptionBuilderSupplier<>(runnable, given -> {//NOSONAR
                }).build());
                return CommandResult.queued();
            };
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Database getServerDatabase() {
        return serverDatabase;
    }

    public void setServerDatabase(Database serverDatabase) {
        this.serverDatabase = serverDatabase;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Hash and equality use only the id, so two servers with null ids compare as equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SQLServerAgentJobServer other = (SQLServerAgentJobServer) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Replaces everything in the given container with a new edit view and packs the enclosing
     * window if there is one, so the dialog resizes to fit the view.
     */
    @Override
    public IJob addJob(JPanel mainContainer) {
        JobEditView jobEdit = new JobEditView();

        mainContainer.removeAll();
        mainContainer.add(jobEdit);
        mainContainer.revalidate();

        Component c = mainContainer.getTopLevelAncestor();
        if (c instanceof Window) {
            ((Window) c).pack();
        }

        // The new job belongs to this server and starts enabled, and it is bound to the view in
        // the same way as an existing job.
        SQLServerJob job = new SQLServerJob(this);
        job.setEnabled(true);

        setJobInView(jobEdit, job);

        return job;
    }

    /**
     * Wires the edit view to the job: the presenter binds name, enabled and start step, the tables
     * are filled from the job's own step and schedule lists, and listeners edit those lists and
     * refresh the tables. Whenever the steps change, the start-step combo and the action editors
     * are rebuilt from the current step numbers. The presenter gets its object last, after all
     * wiring.
     */
    private void setJobInView(JobEditView jobEdit, SQLServerJob job) {
        jobEdit.getAdvancedButton().setEnabled(false); // TODO: handled advanced settings

        SQLServerJobModel model = new SQLServerJobModel();
        // The start-step combo is bound to the sorted step numbers, so its choices follow
        // getSteps.
        APresenter<SQLServerJob, SQLServerJobModel, JobEditView> presenter = new APresenter<SQLServerJob, SQLServerJobModel, JobEditView>(model, jobEdit) {
            protected void initBindings() {
                bind(view.getJobNameText()).to(model.name);
                bind(view.getEnableCheckbox()).to(model.enabled);
                bind(view.getStartAtStep()).to(getSteps(job), model.startStepId);
            }
        };

        // The column names fix the indexes used below: 2 is Command, which is hidden, and 3 and 4
        // are On success and On failure, which get the labelled renderer and the combo editors.
        JobStepTableModel stepModel = new JobStepTableModel();
        stepModel.setDataVector(job.getSteps(), Arrays.asList("ID", "Name", "Command", "On success", "On failure"));
        VTable stepTable = jobEdit.getStepTable();
        stepTable.setModel(stepModel);
        stepTable.getColumn(4).setCellRenderer(new LabelledColumnCellRenderer());
        stepTable.getColumn(3).setCellRenderer(new LabelledColumnCellRenderer());
        stepTable.getColumnExt(2).setVisible(false);
        stepTable.getColumnExt(0).setPreferredWidth(30);
        assignEditorsForTable(stepTable, job);

        JobScheduleModel scheduleModel = new JobScheduleModel();
        scheduleModel.setDataVector(job.getSchedules(), Arrays.asList("Enabled", "Name", "Description"));
        VTable scheduleTable = jobEdit.getScheduleTable();
        scheduleTable.setModel(scheduleModel);

        // A double press with a selected row opens the editor for the row under the pointer.
        scheduleTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent mouseEvent) {
                Point point = mouseEvent.getPoint();
                int row = scheduleTable.rowAtPoint(point);
                if (mouseEvent.getClickCount() >= 2 && scheduleTable.getSelectedRow() != -1) {
                    editScheduleRow(scheduleModel, scheduleTable, row);
                }
            }
        });

        // Move up works with exactly one selected row, so the loop runs once; the first model row
        // cannot move up.
        jobEdit.getMoveUpButton().addActionListener(al -> {
            // TODO: fix move
            int[] selectedRows = stepTable.getSelectedRows();
            if (selectedRows.length != 1) {
                return;
            }

            for (int row = 0; row < selectedRows.length; row++) {//NOSONAR
                int modelIndex = stepTable.convertRowIndexToModel(selectedRows[row]);
                if (modelIndex == 0) {
                    return;
                }
                // After swapping with the previous row, both rows are repainted and the selection
                // follows the moved step.
                ListUtils.moveItem(job.getSteps(), modelIndex, true);
                stepModel.fireTableRowsUpdated(modelIndex - 1, modelIndex);

                stepTable.getSelectionModel()
                .setSelectionInterval(
                        stepTable.convertRowIndexToView(modelIndex - 1),
                        stepTable.convertRowIndexToView(modelIndex - 1));
            }
        });
        // Move down mirrors move up; the last model row cannot move down.
        jobEdit.getMoveDownButton().addActionListener(al -> {
            int[] selectedRows = stepTable.getSelectedRows();
            if (selectedRows.length != 1) {
                return;
            }

            for (int row = selectedRows.length - 1; row >= 0; row--) {//NOSONAR
                int modelIndex = stepTable.convertRowIndexToModel(selectedRows[row]);
                if (modelIndex + 1 >= job.getSteps().size()) {
                    return;
                }
                ListUtils.moveItem(job.getSteps(), modelIndex, false);
                stepModel.fireTableRowsUpdated(modelIndex, modelIndex + 1);
                stepTable.getSelectionModel()
                        .setSelectionInterval(
                                stepTable.convertRowIndexToView(modelIndex + 1),
                                stepTable.convertRowIndexToView(modelIndex + 1));
            }
        });

        // The step dialog adds to the job directly; the table, start-step combo and action editors
        // are refreshed afterwards so they include the new step.
        jobEdit.getAddButton().addActionListener(al -> {
            // TODO: new dialog

            JobStepEdit edit = new JobStepEdit();
            edit.jobStepAdd(job,feedback);
            stepModel.fireTableDataChanged();
            stepTable.packAll();
            presenter.bind(jobEdit.getStartAtStep()).to(getSteps(job), model.startStepId, true);
            assignEditorsForTable(stepTable, job);
        });

        // Edits the selected step in place through the step dialog, then refreshes the same parts
        // as adding.
        jobEdit.getEditButton().addActionListener(al -> {
            // TODO: edit dialog
            int viewRowIndex = stepTable.getSelectedRow();
            IJobStep step = (IJobStep) stepModel.getValueAt(stepTable.convertRowIndexToModel(viewRowIndex));
            JobStepEdit edit = new JobStepEdit();
            edit.jobStepEdit(job, (SQLServerJobStep) step,feedback);
            stepModel.fireTableDataChanged();
            stepTable.packAll();

            presenter.bind(jobEdit.getStartAtStep()).to(getSteps(job), model.startStepId, true);
            assignEditorsForTable(stepTable, job);
        });

        // Selected rows are processed from last to first so deleting a row does not shift the
        // indexes of rows still to be handled.
        jobEdit.getRemoveStepButton().addActionListener(al -> {
            // TODO: verify
            int[] selectedRows = stepTable.getSelectedRows();
            boolean jobStartStepDeleted = false;

            for (int row = selectedRows.length - 1; row >= 0; row--) {//NOSONAR
                int modelIndex = stepTable.convertRowIndexToModel(selectedRows[row]);
                SQLServerJobStep editStep = (SQLServerJobStep) stepModel.getValueAt(modelIndex);
                if (editStep.getStepNumber() == job.getStartStepId()) {
                    jobStartStepDeleted = true;
                }

                job.deleteStep(editStep);
                stepModel.fireTableRowsDeleted(modelIndex, modelIndex);
            }

            // If the start step was removed and steps remain, the start step becomes the first
            // step in the list; with no steps left it stays as it was.
            if (jobStartStepDeleted && job.getSteps().size() > 0) {
                model.startStepId.setValue(((SQLServerJobStep) job.getSteps().get(0)).getStepNumber());
            }

            presenter.bind(jobEdit.getStartAtStep()).to(getSteps(job), model.startStepId, true);
            assignEditorsForTable(stepTable, job);
        });

        stepTable.packAll();
        scheduleTable.packAll();

        // Integers in the start-step combo are shown as "Step ID: n"; other values keep the
        // default text.
        jobEdit.getStartAtStep().setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel comp = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value instanceof Integer) {
                    comp.setText("Step ID: " + value);
                }

                return comp;
            }
        });

        // A null result from the schedule dialog means nothing was added; a schedule without a
        // name takes its schedule string as the name.
        jobEdit.getAddScheduleButton().addActionListener(al -> {
            ScheduleEdit edit = new ScheduleEdit();
            SQLServerSchedule schedule = edit.addSchedule();
            if (schedule != null) {
                if (StringUtils.isEmpty(schedule.getScheduleName())) {
                    schedule.setScheduleName(schedule.getScheduleString());
                }
                scheduleModel.addRow(schedule);
                scheduleModel.fireTableDataChanged();
                scheduleTable.packAll();
            }
        });

        jobEdit.getEditScheduleButton().addActionListener(al -> {
            int viewRowIndex = scheduleTable.getSelectedRow();
            editScheduleRow(scheduleModel, scheduleTable, viewRowIndex);
        });

        // Deletes from the job and the table, from the last selected row backwards.
        jobEdit.getDeleteSchedule().addActionListener(al -> {
            int[] selectedRows = scheduleTable.getSelectedRows();
            for (int row = selectedRows.length - 1; row >= 0; row--) {//NOSONAR
                int modelIndex = scheduleTable.convertRowIndexToModel(selectedRows[row]);
                SQLServerSchedule editSchedule = (SQLServerSchedule) scheduleModel.getValueAt(modelIndex);
                job.deleteSchedule(editSchedule);
                scheduleModel.fireTableRowsDeleted(modelIndex, modelIndex);
            }
        });

        // Button states follow the selection, and are set once at the start for the empty
        // selection.
        stepTable.getSelectionModel().addListSelectionListener(l -> enableDisableStepButtons(jobEdit));
        scheduleTable.getSelectionModel().addListSelectionListener(l -> enableScheduleButtons(jobEdit));
        enableDisableStepButtons(jobEdit);
        enableScheduleButtons(jobEdit);

        // Setting the object last fills the bound fields only after all bindings and listeners
        // exist.
        presenter.setObject(job);
    }

    /**
     * Columns are looked up by the model's column names for indexes 4 and 3, and both share one
     * editor built from the current steps.
     */
    private void assignEditorsForTable(VTable stepTable, SQLServerJob job) {
        TableCellEditor editor = getEditorForStepMove(job);
        stepTable.getColumn(((JobStepTableModel) stepTable.getModel()).getColumnName(4)).setCellEditor(editor);
        stepTable.getColumn(((JobStepTableModel) stepTable.getModel()).getColumnName(3)).setCellEditor(editor);
    }

    /**
     * The copy is edited, so a cancelled dialog leaves the table's schedule untouched; on OK the
     * copy replaces the row at the same model index.
     */
    private void editScheduleRow(JobScheduleModel scheduleModel, VTable scheduleTable, int viewRowIndex) {
        SQLServerSchedule editSchedule = (SQLServerSchedule) scheduleModel.getValueAt(scheduleTable.convertRowIndexToModel(viewRowIndex));

        editSchedule = editSchedule.createCopy();// Copy for this table without side effects

        ScheduleEdit edit = new ScheduleEdit();
        SQLServerSchedule schedule = edit.editSchedule(editSchedule);
        if (schedule != null) {
            if (StringUtils.isEmpty(schedule.getScheduleName())) {
                schedule.setScheduleName(schedule.getScheduleString());
            }
            scheduleModel.replaceRow(scheduleTable.convertRowIndexToModel(viewRowIndex), schedule);
            scheduleModel.fireTableDataChanged();
            scheduleTable.packAll();
        }
    }

    /**
     * Edit needs exactly one selected schedule; delete needs at least one.
     */
    private void enableScheduleButtons(JobEditView jobEdit) {
        int count = jobEdit.getScheduleTable().getSelectedRowCount();
        jobEdit.getEditScheduleButton().setEnabled(count == 1);
        jobEdit.getDeleteSchedule().setEnabled(count > 0);
    }

    /**
     * Edit and move need exactly one selected step; remove and duplicate need at least one.
     */
    private void enableDisableStepButtons(JobEditView jobEdit) {
        int count = jobEdit.getStepTable().getSelectedRowCount();
        jobEdit.getEditButton().setEnabled(count == 1);
        jobEdit.getRemoveStepButton().setEnabled(count > 0);
        jobEdit.getMoveUpButton().setEnabled(count == 1);
        jobEdit.getMoveDownButton().setEnabled(count == 1);
        jobEdit.getDuplicateButton().setEnabled(count > 0);
    }

    /**
     * Builds a non-editable combo editor with the three fixed actions followed by one go-to action
     * per step number. Editing starts on a double click.
     */
    public TableCellEditor getEditorForStepMove(SQLServerJob job) {
        JComboBox<StepAction> combo = new JComboBox<>();
        combo.setRenderer(new LabelledCellRenderer());

        List<StepAction> actionList = new ArrayList<>();
        actionList.add(StepAction.GO_TO_NEXT_STEP);
        actionList.add(StepAction.QUIT_WITH_SUCCESS);
        actionList.add(StepAction.QUIT_WITH_FAILURE);

        // Go-to choices follow the sorted step numbers, including the default step 1 when the job
        // has no steps.
        getSteps(job).forEach(c -> actionList.add(new StepAction(c)));//NOSONAR

        combo.setModel(new DefaultComboBoxModel<>(actionList.toArray(new StepAction[0])));
        combo.setEditable(false);

        DefaultCellEditor comboBoxCellEditor = new DefaultCellEditor(combo);
        comboBoxCellEditor.setClickCountToStart(2);
        return comboBoxCellEditor;
    }

    /**
     * Returns the job's step numbers in ascending order, for example steps 3, 1, 2 give [1, 2, 3].
     */
    private List<Integer> getSteps(SQLServerJob job) {
        List<Integer> steps = job.getSteps()
                .stream().map(s -> (SQLServerJobStep) s)
                .map(SQLServerJobStep::getStepNumber).sorted()
                .collect(Collectors.toList());

        // An empty job still yields [1], so the start-step combo and the action editor always have
        // one choice.
        if (steps.size() == 0) {
            steps.add(1); // Add default step as needed
        }
        return steps;
    }

    /**
     * Runs its work once: the first call sets the shutdown flag, which also stops later getJobs
     * calls, then cleans up the load command if one was created.
     */
    @Override
    public void cleanup() {
        if (shuttingDown) {
            return;
        }
        shuttingDown = true;
        if (loadCommand != null) {
            loadCommand.cleanup();
        }
    }

    /**
     * Binding model for the job editor; each property is looked up by its name string.
     */
    private static class SQLServerJobModel extends AModel<SQLServerJob> {
        IProperty<String> name = getProperty("name");
        IProperty<Boolean> enabled = getProperty("enabled");
        IProperty<Integer> startStepId = getProperty("startStepId");

        /**
         * Keeps the job itself as the model's copy instead of a duplicate.
         */
        @Override
        protected void copyObject(SQLServerJob object) {
            this.copy = object;
        }
    }
}
