package com.torvirix.filerunner.view.jobs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Form of the job server editor: the table of servers with the controls for a new server on
 * top, and the dialog buttons at the bottom. The centre is left free for the editor panel of the
 * chosen server type. Widgets are package-visible so JobServerEditor can wire them.
 */
public class JobServerAddView extends JPanel
{
    public JobServerAddView()
    {
        initComponents();
    }

    private void initComponents()
    {
        JPanel serversPanel = new JPanel(new BorderLayout());
        jobServersTable = new JTable();
        JScrollPane serversScrollPane = new JScrollPane(jobServersTable);
        JPanel serverControls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        deleteServerButton = new JButton("Delete server");
        jobTypeCombo = new JComboBox<>();
        addServerButton = new JButton("New server");
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        saveServerButton = new JButton("Add to list");
        closeButton = new JButton("Save");
        cancelButton = new JButton("Cancel");

        setLayout(new BorderLayout());

        serversScrollPane.setPreferredSize(new Dimension(600, 150));
        serversPanel.add(serversScrollPane, BorderLayout.CENTER);
        serverControls.add(deleteServerButton);
        serverControls.add(new JLabel("Server type"));
        serverControls.add(jobTypeCombo);
        serverControls.add(addServerButton);
        serversPanel.add(serverControls, BorderLayout.SOUTH);
        add(serversPanel, BorderLayout.NORTH);

        buttonPanel.add(saveServerButton);
        buttonPanel.add(closeButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    JButton addServerButton;
    JButton cancelButton;
    JButton closeButton;
    JButton deleteServerButton;
    JTable jobServersTable;
    JComboBox<IJobServerManager> jobTypeCombo;
    JButton saveServerButton;
}
