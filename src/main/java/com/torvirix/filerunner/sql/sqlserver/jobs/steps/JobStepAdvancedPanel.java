/*
 * The constructor creates eight inputs and lays them out as seven label rows of one grid through
 * addRow. Combos get no items and spinners keep their default models here, so choices, bounds and
 * values come from the code that binds the fields.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.core.TextListItem;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

/**
 * Advanced settings of a job step: what happens on success and on failure, retries, and where
 * the step's output is logged. Widgets are package-visible so JobStepEdit can bind them.
 */
public class JobStepAdvancedPanel extends JPanel
{
    public JobStepAdvancedPanel()
    {
        initComponents();
    }

    private void initComponents()
    {
        successCombo = new JComboBox<>();
        failureCombo = new JComboBox<>();
        // The no-argument JSpinner counts integers from 0 with no bounds, so any limit on retries
        // has to be set by the binder.
        retryCountSpinner = new JSpinner();
        retryInterval = new JSpinner();
        logToFile = new JComboBox<>();
        filePath = new JTextField(30);
        logToTable = new JComboBox<>();
        stepLogTable = new JComboBox<>();

        setLayout(new GridBagLayout());

        addRow(0, "On success", successCombo, null);
        addRow(1, "On failure", failureCombo, null);
        addRow(2, "Retry attempts", retryCountSpinner, null);
        addRow(3, "Retry interval (minutes)", retryInterval, null);
        // The output file path follows its log choice on the same row.
        addRow(4, "Output file", logToFile, filePath);
        addRow(5, "Output to history", logToTable, null);
        addRow(6, "Log to table", stepLogTable, null);
    }

    /**
     * The label goes in column 0 and the field, filling horizontally, in column 1; the optional
     * extra goes in column 2.
     */
    private void addRow(int row, String label, Component field, Component extra)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 6, 2, 6);
        c.anchor = GridBagConstraints.LINE_START;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
        if (extra != null)
        {
            c.gridx = 2;
            // Only the extra cell has weight, so column 2 takes all spare width and every other
            // column keeps its preferred width.
            c.weightx = 1;
            add(extra, c);
        }
    }

    JComboBox<StepAction> failureCombo;
    JTextField filePath;
    JComboBox<TextListItem<Integer>> logToFile;
    JComboBox<TextListItem<Integer>> logToTable;
    JSpinner retryCountSpinner;
    JSpinner retryInterval;
    JComboBox<TextListItem<Integer>> stepLogTable;
    JComboBox<StepAction> successCombo;
}
