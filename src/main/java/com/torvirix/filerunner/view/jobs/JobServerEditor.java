/*
 * Runs a job server editor dialog where servers are listed, added through a chosen manager and
 * deleted, with changes committed on Close. Each existing monitor is shown paired with a
 * createCopy of its server, and additions and deletions are tracked in two local lists. On a
 * confirmed Close, a BackgroundRunner saves each server in the list given to the table model,
 * deletes the removed ones, and passes a JobServerResult to the callback. Cancel closes the dialog
 * without saving.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.core.ValueHolder;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.activity.ObjectMonitor;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.binding.Binder;
import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingSupplier;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class JobServerEditor
{
    private final JFrame mainFrame;

    public JobServerEditor(JFrame mainFrame)
    {
        this.mainFrame = mainFrame;
    }

    public void edit(List<IJobServerManager> managers, List<ObjectMonitor<IJobServer>> servers,
            ThrowingConsumer<JobServerResult> callback)
    {
        // Holds servers removed in this session that were not added in it; only these are deleted
        // on commit.
        List<ObjectMonitor<IJobServer>> deletedServers = new ArrayList<>();
        List<ObjectMonitor<IJobServer>> addedServers = new ArrayList<>();
        JobServerAddView jv = new JobServerAddView();

        JMemoryDialog jd = new JMemoryDialog(mainFrame, "Job server editor", true, "job-server-editor");
        jd.getContentPane().add(jv);
        jd.pack();
        // Positions the dialog against a new, unshown JFrame, built on the main frame's graphics
        // configuration or a default one when mainFrame is null.
        jd.setLocationRelativeTo(mainFrame == null ? new JFrame() : new JFrame(mainFrame.getGraphicsConfiguration()));

        JobServerEditModel jem = new JobServerEditModel();
        jem.setColumns(Arrays.asList("Monitor", "Job server name", "Refresh rate"));

        List<ObjectMonitor<IJobServer>> serversForEdit = new ArrayList<>();
        servers.forEach(c ->
        {
            // Each row pairs the original monitor with a createCopy of its server.
            ObjectMonitor<IJobServer> monitor = new ObjectMonitor<>(c, (IJobServer)c.getObject().createCopy());
            serversForEdit.add(monitor);

        });
        jem.setRows(serversForEdit);
        jv.jobServersTable.setModel(jem);

        Binder.bindToCombo(jv.jobTypeCombo, managers);
        jv.jobTypeCombo.setRenderer(new LabelledCellRenderer(true));

        // Adding a server needs at least one manager to pick from.
        jv.addServerButton.setEnabled(managers.size() > 0);

        ValueHolder<IJobServer> serverHolder = new ValueHolder<>();
        // Takes a snapshot of the panel's children before any manager adds a form, so the add
        // handler can tell those extra components apart.
        List<Component> components = new ArrayList<>();
        for (int i = 0; i < jv.getComponentCount(); i++)
        {
            components.add(jv.getComponent(i));
        }
        jv.addServerButton.addActionListener(al ->
        {
            IJobServerManager manager = (IJobServerManager)jv.jobTypeCombo.getSelectedItem();
            if (manager == null)
            {
                return;
            }
            // Scans backward and removes the first child missing from the snapshot, so the
            // previous manager's form is dropped before a new one is added. Each click removes one
            // such component.
            for (int j = jv.getComponentCount() - 1; j >= 0; j--)
            {
                Component c = jv.getComponent(j);
                if (!components.contains(c))
                {
                    jv.remove(c);
                    break;
                }
            }
            // The manager may add components to jv and returns the server to save, or null. Save
            // is enabled only when a server came back.
            serverHolder.accept(manager.addJobServer(jv));
            jv.saveServerButton.setEnabled(serverHolder.getValue() != null);
            // Re-packs so the dialog fits the components the manager added.
            jd.pack();
        });
        // Save starts disabled because no server is pending yet.
        jv.saveServerButton.setEnabled(serverHolder.getValue() != null);
        jv.saveServerButton.addActionListener(al ->
        {
            // The holder is not cleared after saving, so each click adds another row for the same
            // pending server.
            IJobServer value = serverHolder.getValue();
            ObjectMonitor<IJobServer> e = new ObjectMonitor<>(value);
            jem.addRow(e);
            addedServers.add(e);
        });

        jv.deleteServerButton.addActionListener(al ->
        {
            if (JOptionPane.showConfirmDialog(jd, "Do you want to delete selected job(s)?", "Confirm deletion",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
            {
                return;
            }

            List<ObjectMonitor<IJobServer>> jobs = new ArrayList<>();
            // Selected view rows are converted to model indexes, so a sorted or filtered table
            // still maps to the right monitors.
            for (int selectedRow : jv.jobServersTable.getSelectedRows())
            {
                int modelFromRow = jv.jobServersTable.convertRowIndexToModel(selectedRow);
                ObjectMonitor<IJobServer> monitor = (ObjectMonitor<IJobServer>)((JobServerEditModel)jv.jobServersTable
                        .getModel()).getValueAt(modelFromRow);
                if (monitor != null)
                {
                    jobs.add(monitor);
                }
            }

            // If removing a row throws, the error is printed and the monitor is still recorded as
            // deleted.
            for (ObjectMonitor<IJobServer> monitor : jobs)
            {
                IJobServer server = monitor.getObject();
                try
                {
                    ((JobServerEditModel)jv.jobServersTable.getModel()).removeRow(monitor);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // Servers added during this session are only dropped from the table, since nothing
                // was saved for them yet.
                if (!addedServers.contains(monitor))
                {
                    deletedServers.add(monitor);
                }
            }
        });
        jv.closeButton.addActionListener(al ->
        {
            // The return status becomes 1 before the question and stays 1 even if the user answers
            // No.
            jd.setReturnStatus(1);
            // Builds the confirmation text. For example, 1 deletion and 2 additions give "Do you
            // want to  delete 1 server(s) and  add 2 servers?", and no changes give "Do you want
            // to save changes?".
            StringBuilder message = new StringBuilder("Do you want to ");
            if (deletedServers.size() > 0)
            {
                message.append(" delete ").append(deletedServers.size()).append(" server(s)");
            }
            if (addedServers.size() > 0)
            {
                message.append(deletedServers.size() > 0 ? " and " : "").append(" add ").append(addedServers.size())
                        .append(" servers");
            }
            if (deletedServers.size() == 0 && addedServers.size() == 0)
            {
                message.append("save changes");
            }
            message.append("?");
            if (JOptionPane.showConfirmDialog(jd, message.toString(), "Confirm changes",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                // The supplier runs through BackgroundRunner, and its JobServerResult goes to
                // callback.
                new BackgroundRunner((ThrowingSupplier<JobServerResult>)() ->
                {
                    int failed = 0;
                    List<ObjectMonitor<IJobServer>> finalList = new ArrayList<>();
                    for (int j = 0; j < serversForEdit.size(); j++)
                    {
                        ObjectMonitor<IJobServer> obj = serversForEdit.get(j);
                        // Each server is saved by its own manager. A false return counts as a
                        // failure and leaves that monitor out of the result.
                        if (obj.getObject().getJobServerManager().save(obj.getObject()))
                        {
                            finalList.add(obj);
                        }
                        else
                        {
                            failed++;
                        }
                    }
                    // Deletions run after all saves, and their outcome is not counted in failed.
                    for (int j = 0; j < deletedServers.size(); j++)
                    {
                        ObjectMonitor<IJobServer> obj = deletedServers.get(j);
                        obj.getObject().getJobServerManager().delete(obj.getObject());
                    }
                    return new JobServerResult(finalList, failed);
                }, callback).execute();
            }

            // The dialog closes whether or not the user confirmed, so answering No discards every
            // change.
            jd.setVisible(false);
            jd.dispose();
        });
        jv.cancelButton.addActionListener(a ->
        {
            // Cancel sets status 0 and closes without saving anything.
            jd.setReturnStatus(0);
            jd.setVisible(false);
            jd.dispose();
        });

        // The Delete button tracks the table selection, and the call below sets its initial state.
        jv.jobServersTable.getSelectionModel().addListSelectionListener(l -> enableSelectionControls(jv));

        enableSelectionControls(jv);
        jd.setVisible(true);
    }

    private void enableSelectionControls(JobServerAddView view)
    {
        int selected = view.jobServersTable.getSelectedRowCount();
        view.deleteServerButton.setEnabled(selected > 0);
    }
}
