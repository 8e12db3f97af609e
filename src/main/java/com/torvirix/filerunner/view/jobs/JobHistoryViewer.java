/*
 * Shows a frame where the user checks jobs in a tree grouped by job server and sees their history
 * records in a tree table. display builds the frame and the tree, then calls loadTable. loadTable
 * groups the chosen jobs by server and runs one HISTORY command per server through the shared
 * RecurringExecutionContext, then turns the records into a LogRecordNode tree and installs it on
 * the Swing thread. The initial open, Refresh and every check change all go through loadTable,
 * while Stop cancels the context. display must run before loadTable, because stopAction is created
 * there.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.executors.RecurringExecutionContext;
import com.torvirix.filerunner.view.IconCache;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.torvirix.filerunner.view.core.ILabel;
import com.torvirix.filerunner.view.core.LabelProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

public class JobHistoryViewer
{
    /**
     * A sorted copy of the constructor's list, so later changes to the caller's list do not reach
     * the tree.
     */
    private final List<IJob> jobs;
    private final RecurringExecutionContext context;

    /**
     * Column identifiers. Their order must match the LogRecordNode column constants, and
     * setTableRenderer looks each column up by these names.
     */
    private static final List<String> COLUMNS = Arrays.asList("Start time", "Duration", "Server", "Job", "Step",
            "Message");
    /**
     * Created in display; enabled while a load is running and disabled when it finishes, is
     * stopped, or has nothing to load.
     */
    private Action stopAction;

    /**
     * An empty model with a bare root, shown when no job is checked.
     */
    private DefaultTreeTableModel model = new DefaultTreeTableModel(new DefaultMutableTreeTableNode(), COLUMNS);

    public JobHistoryViewer(List<IJob> jobs)
    {
        this.jobs = new ArrayList<>(jobs);
        // Sorts by server id, then by label ignoring case. For example, jobs "b" and "A" on the
        // same server end up as "A", "b", and display keeps this order within each server node.
        this.jobs.sort(Comparator.comparing((IJob k) -> k.getJobServer().getId())
                .thenComparing(k -> k.getLabel().toLowerCase()));

        // One context serves every load of this viewer, so cancel stops whichever load is current.
        this.context = new RecurringExecutionContext();
    }

    public void display(List<IJobObject> selectedDefault)
    {
        JMemoryFrame jd = new JMemoryFrame("Job history", "job-history-dialog");
        // The 800x600 default applies only when no stored size was restored.
        if (!jd.isSizeSetFromSettings())
        {
            jd.setSize(800, 600);
        }

        JobHistoryView view = new JobHistoryView();
        view.historyLogTable.setRootVisible(false);
        view.historyLogTable.setGridColor(new Color(223, 220, 214));
        view.historyLogTable.setShowGrid(true, true);
        // Refresh, created with F5 as its keystroke, reloads using the jobs currently checked in
        // the tree.
        view.refreshButton.setAction(ActionUtils.createAction("Refresh", "refresh.png", true, () ->
        {
            List<IJobObject> jobs = new ArrayList<>();
            // Only IJob user objects are kept, so the root and server nodes on a checked path add
            // nothing.
            jobs.addAll(getSelectedDatabases(view.objectTree.getCheckedPaths(), IJob.class));

            loadTable(jobs, view);
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0)));
        this.stopAction = ActionUtils.createAction("Stop", "stop.png", true, () ->
        {
            // Cancels the running load; the button stays off until the next load starts.
            context.cancel();
            stopAction.setEnabled(false);
        });
        view.stopButton.setAction(stopAction);
        // Starts disabled because no load is running yet.
        stopAction.setEnabled(false);

        jd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Jobs");
        DefaultTreeModel model = new DefaultTreeModel(root);
        // A HashMap gives server nodes no fixed order, but jobs under each server keep the sorted
        // order from the constructor.
        Map<IJobServer, List<IJob>> jobMap = new HashMap<>();
        for (IJob job : this.jobs)
        {
            jobMap.computeIfAbsent(job.getJobServer(), js -> new ArrayList<>()).add(job);
        }
        // Collects tree paths to the jobs that appear in selectedDefault. Matching uses the jobs'
        // equals, and the tree checks these paths once the model is set.
        List<TreePath> checked = new ArrayList<>();
        for (IJobServer server : jobMap.keySet())
        {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(server);
            root.add(child);
            for (IJob job : jobMap.get(server))
            {
                DefaultMutableTreeNode jobNode = new DefaultMutableTreeNode(job);
                child.add(jobNode);
                if (selectedDefault.contains(job))
                {
                    checked.add(new TreePath(jobNode.getPath()));
                }
            }
        }
        // Shows Strings as they are, ILabel objects by their label, anything else by toString, and
        // null as "<null>".
        view.objectTree.setTreeRenderer(new LabelProvider<Object>()
        {
            @Override
            public String getLabel(Object o)
            {
                if (o instanceof String)
                {
                    return (String)o;
                }
                if (o instanceof ILabel)
                {
                    return ((ILabel)o).getLabel();
                }
                if (o != null)
                {
                    return o.toString();
                }
                return "<null>";
            }
        });
        view.objectTree.setModel(model);

        // Done after setModel because these paths point at nodes of the model just installed.
        view.objectTree.setCheckStatus(checked, true);
        view.objectTree.expandAll();
        // Every check change reloads the table with the jobs that are now checked.
        view.objectTree.addCheckChangeEventListener(l ->
        {
            List<IJobObject> jobs = new ArrayList<>();
            jobs.addAll(getSelectedDatabases(view.objectTree.getCheckedPaths(), IJob.class));

            loadTable(jobs, view);
        });

        // The table starts on the empty model until the first load completes.
        view.historyLogTable.setTreeTableModel(this.model);
        jd.getContentPane().add(view);
        jd.centerOnCorrectScreen(null);
        jd.setVisible(true);

        // The first load uses selectedDefault directly rather than the tree. loadTable casts every
        // entry to IJob, so the list must hold only jobs.
        loadTable(selectedDefault, view);
    }

    /**
     * Walks every node of every path from the root down and keeps user objects whose class is
     * classType or a subtype. A job reached through two checked paths is added twice.
     */
    private <E> List<E> getSelectedDatabases(TreePath[] treePaths, Class<E> classType)
    {
        List<E> db = new ArrayList<>();

        for (TreePath path : treePaths)
        {
            for (Object p : path.getPath())
            {
                DefaultMutableTreeNode o = (DefaultMutableTreeNode)p;
                // isAssignableFrom makes the unchecked cast below match classType.
                if (classType.isAssignableFrom(o.getUserObject().getClass()))
                {
                    db.add((E)o.getUserObject());
                }
            }
        }

        return db;
    }

    private void loadTable(List<IJobObject> jobs, JobHistoryView view)
    {
        // The tree column shows each record's log date formatted by DateUtils and, when the record
        // has a result, that result's icon. A new renderer is installed on every load.
        view.historyLogTable.setTreeCellRenderer(new DefaultTreeCellRenderer()
        {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean hasFocus)
            {
                JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
                        hasFocus);
                if (value instanceof LogRecordNode)
                {
                    IJobLogRecord treeValue = (IJobLogRecord)((LogRecordNode)value).getUserObject();
                    if (treeValue != null)
                    {
                        LocalDateTime time = treeValue.getLogDate();
                        label.setText(DateUtils.formatLocalDate(time, false));
                        if (treeValue.getJobResult() != null)
                        {
                            setIcon(IconCache.getCachedSmallIcon(treeValue.getJobResult().getIcon()));
                        }
                    }
                }

                return label;
            }
        });
        // With nothing checked, any running load is cancelled and the empty model replaces the
        // previous results.
        if (jobs.size() == 0)
        {
            context.cancel();
            stopAction.setEnabled(false);
            view.historyLogTable.setTreeTableModel(this.model);
            // Column renderers are set again after each setTreeTableModel call, as on the success
            // path.
            setTableRenderer(view);
            return;
        }

        // Grouping by server means each server gets one HISTORY call listing all of its chosen
        // jobs.
        Map<IJobServer, List<IJobObject>> jobServers = new HashMap<>();
        for (IJobObject job : jobs)
        {
            jobServers.computeIfAbsent(((IJob)job).getJobServer(), js -> new ArrayList<>()).add(job);
        }

        stopAction.setEnabled(true);
        context.execute(() ->
        {
            // Every server's consumer appends to this one list; it is synchronized so appends stay
            // consistent if servers call back from other threads.
            List<IJobLogRecord> records = Collections.synchronizedList(new ArrayList<>());
            for (IJobServer server : jobServers.keySet())
            {
                // Sends a null filter and only this server's jobs. Records arrive through
                // records::addAll and are returned once every execute call has returned.
                server.execute(StandardJobCommand.HISTORY, new JobHistoryParams(null, records::addAll),
                        jobServers.get(server), null);
            }
            return records;
        }, records -> SwingUtilities.invokeLater(() ->
        {
            view.historyLogTable.setTreeTableModel(getModelFromRecords(records));
            setTableRenderer(view);
            // Sizes the columns to their content.
            view.historyLogTable.packAll();
            view.historyLogTable.requestFocusInWindow();
            // Turns Stop off once results are shown.
            stopAction.setEnabled(false);
        }));
    }

    /**
     * Gives each column looked up by its COLUMNS name its own new HistoryRenderer.
     */
    private void setTableRenderer(JobHistoryView view)
    {
        for (String identifier : COLUMNS)
        {
            view.historyLogTable.getColumnExt(identifier).setCellRenderer(new HistoryRenderer());
        }
    }

    /**
     * The new root has no record, so it yields null in every column and stays hidden because the
     * root is not visible.
     */
    private DefaultTreeTableModel getModelFromRecords(List<IJobLogRecord> records)
    {
        LogRecordNode root = new LogRecordNode();
        DefaultTreeTableModel model = new DefaultTreeTableModel(root, COLUMNS);

        addRecords(root, records);

        return model;
    }

    /**
     * Adds one node per record and recurses into getDetails, so detail records become children of
     * their parent row. getDetails must return a list, empty for a leaf, for the loop to work.
     */
    private void addRecords(LogRecordNode root, List<IJobLogRecord> records)
    {
        for (IJobLogRecord record : records)
        {
            LogRecordNode child = new LogRecordNode(record);
            root.add(child);
            addRecords(child, record.getDetails());
        }
    }

    /**
     * A tree table row for one IJobLogRecord, or for the root, which has no record. The constants
     * are column indexes into COLUMNS.
     */
    class LogRecordNode extends AbstractMutableTreeTableNode
    {
        public static final int DATE = 0;
        public static final int DURATION = 1;
        public static final int SERVER = 2;
        public static final int JOB = 3;
        public static final int STEP = 4;
        public static final int MESSAGE = 5;

        public LogRecordNode()
        {
        }

        public LogRecordNode(IJobLogRecord record)
        {
            super(record);
        }

        @Override
        public Object getValueAt(int column)
        {
            IJobLogRecord record = (IJobLogRecord)userObject;
            // The root node has no record, so every cell is empty.
            if (record == null)
            {
                return null;
            }
            switch (column)
            {
                case DATE:
                    return record.getLogDate();
                case DURATION:
                    // Milliseconds are turned into a duration text by DateUtils.
                    return DateUtils.getDuration(record.getDurationInMs());
                case SERVER:
                    return record.getServer();
                case JOB:
                    return record.getObject();
                case STEP:
                    // Joins id and name with a space. For example, step 3 named "Copy" shows "3
                    // Copy", and a null name shows "3 null".
                    return record.getStepId() + " " + record.getStepName();
                case MESSAGE:
                    return record.getMessage();
                default:
                    return null;
            }
        }

        @Override
        public int getColumnCount()
        {
            // Follows COLUMNS, so there are six columns.
            return COLUMNS.size();
        }
    }
}
