/*
 * The constructor builds the whole panel once: a grid of the labelled server combo and name field
 * at the top, the job list in a scroll pane filling the centre and the list button at the bottom
 * left. No listeners or data are set here, so the combo and list start empty and the button does
 * nothing until bound.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.view.core.HintTextField;
import com.torvirix.filerunner.view.jobs.IJob;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Settings of a new SQL Server Agent job server: the configured server it runs on and its name,
 * with a list of the server's jobs to check the connection. Widgets are package-visible so
 * SQLServerJobManager can bind them.
 */
public class SQLServerAgentJobServerView extends JPanel
{
    public SQLServerAgentJobServerView()
    {
        initComponents();
    }

    private void initComponents()
    {
        JPanel fieldPanel = new JPanel(new GridBagLayout());
        serverList = new JComboBox<>();
        jobNameTextField = new HintTextField("Empty for the server's name");
        listJobsButton = new JButton("List jobs");
        jobListList = new JList<>();
        JScrollPane jobScrollPane = new JScrollPane(jobListList);

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("SQL Server Agent"));

        // One constraints object is reused, so each later cell keeps the insets, anchor and any
        // value set before it.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 6, 2, 6);
        c.anchor = GridBagConstraints.LINE_START;
        fieldPanel.add(new JLabel("Server"), c);
        c.gridy = 1;
        fieldPanel.add(new JLabel("Name"), c);
        // Column 1 with weight 1 and horizontal fill makes the inputs take all extra width while
        // the labels keep theirs.
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        fieldPanel.add(serverList, c);
        c.gridy = 1;
        fieldPanel.add(jobNameTextField, c);
        add(fieldPanel, BorderLayout.NORTH);

        // Gives the list a size while it is still empty, before any jobs are listed.
        jobScrollPane.setPreferredSize(new Dimension(300, 150));
        add(jobScrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(listJobsButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    JList<IJob> jobListList;
    JTextField jobNameTextField;
    JButton listJobsButton;
    JComboBox<Database> serverList;
}
