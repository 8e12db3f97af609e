/*
 * Builds the job form as one panel. A header row holds the name, the enabled flag, the start step
 * and an Advanced button. Below it a vertical split puts the step table above the schedule table,
 * each in a titled panel with its own toolbar. initComponents creates every widget before placing
 * any, and each getter returns the instance made there. No listeners, models or combo items are
 * set here, so anything that uses the form must add them after construction.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.core.VTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Form of a job: name, enabled flag and start step on top, then the steps and the schedules,
 * each table with its own buttons. The job server binds the fields and wires the buttons.
 */
public class JobEditView extends JPanel
{
    public JobEditView()
    {
        // Every field is assigned in this call, so no getter returns null once the constructor has
        // finished.
        initComponents();
    }

    private void initComponents()
    {
        // FlowLayout LEFT keeps the header controls at their preferred sizes in a left-aligned
        // row, and wraps them when the panel is too narrow.
        JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Thirty columns sets the preferred width of the name field, which the flow layout keeps.
        jobNameText = new JTextField(30);
        enableCheckbox = new JCheckBox("Enabled");
        // The combo starts with no items; getStartAtStep types it to Integer, so any items added
        // must be Integers.
        startAtStep = new JComboBox<>();
        advancedButton = new JButton("Advanced...");
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        JPanel stepPanel = new JPanel(new BorderLayout());
        JToolBar stepToolBar = new JToolBar();
        addButton = new JButton("Add");
        editButton = new JButton("Edit");
        duplicateButton = new JButton("Duplicate");
        removeStepButton = new JButton("Remove");
        moveUpButton = new JButton("Move up");
        moveDownButton = new JButton("Move down");
        stepTable = new VTable();
        JPanel schedulePanel = new JPanel(new BorderLayout());
        JToolBar scheduleToolBar = new JToolBar();
        addScheduleButton = new JButton("Add");
        editScheduleButton = new JButton("Edit");
        deleteSchedule = new JButton("Delete");
        scheduleTable = new VTable();

        // The header goes NORTH and the split pane CENTER, so the split gets all space the header
        // does not use.
        setLayout(new BorderLayout());

        headerPanel.add(new JLabel("Name"));
        headerPanel.add(jobNameText);
        headerPanel.add(enableCheckbox);
        headerPanel.add(new JLabel("Start at"));
        headerPanel.add(startAtStep);
        headerPanel.add(advancedButton);
        add(headerPanel, BorderLayout.NORTH);

        // A non-floatable toolbar cannot be dragged out of its panel.
        stepToolBar.setFloatable(false);
        stepToolBar.add(addButton);
        stepToolBar.add(editButton);
        stepToolBar.add(duplicateButton);
        stepToolBar.add(removeStepButton);
        // Separates the buttons that add, change or remove steps from the two that reorder them.
        stepToolBar.addSeparator();
        stepToolBar.add(moveUpButton);
        stepToolBar.add(moveDownButton);
        stepPanel.setBorder(BorderFactory.createTitledBorder("Steps"));
        stepPanel.add(stepToolBar, BorderLayout.NORTH);
        JScrollPane stepScrollPane = new JScrollPane(stepTable);
        // The preferred heights of the two scroll panes, 200 and 120, set where the divider
        // starts; the resize weight below only shares out height beyond that.
        stepScrollPane.setPreferredSize(new Dimension(600, 200));
        stepPanel.add(stepScrollPane, BorderLayout.CENTER);

        scheduleToolBar.setFloatable(false);
        scheduleToolBar.add(addScheduleButton);
        scheduleToolBar.add(editScheduleButton);
        scheduleToolBar.add(deleteSchedule);
        schedulePanel.setBorder(BorderFactory.createTitledBorder("Schedules"));
        schedulePanel.add(scheduleToolBar, BorderLayout.NORTH);
        JScrollPane scheduleScrollPane = new JScrollPane(scheduleTable);
        scheduleScrollPane.setPreferredSize(new Dimension(600, 120));
        schedulePanel.add(scheduleScrollPane, BorderLayout.CENTER);

        // Extra height goes to the steps.
        splitPane.setResizeWeight(0.6);
        // The steps go in the top half of the split and the schedules in the bottom half, matching
        // the 0.6 weight given to the top.
        splitPane.setTopComponent(stepPanel);
        splitPane.setBottomComponent(schedulePanel);
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Each getter returns the widget created in initComponents, and every call returns that same
     * instance.
     */
    public JButton getAddButton()
    {
        return addButton;
    }

    public JButton getAddScheduleButton()
    {
        return addScheduleButton;
    }

    public JButton getAdvancedButton()
    {
        return advancedButton;
    }

    public JButton getDeleteSchedule()
    {
        return deleteSchedule;
    }

    public JButton getDuplicateButton()
    {
        return duplicateButton;
    }

    public JButton getEditButton()
    {
        return editButton;
    }

    public JButton getEditScheduleButton()
    {
        return editScheduleButton;
    }

    public JCheckBox getEnableCheckbox()
    {
        return enableCheckbox;
    }

    public JTextField getJobNameText()
    {
        return jobNameText;
    }

    public JButton getMoveDownButton()
    {
        return moveDownButton;
    }

    public JButton getMoveUpButton()
    {
        return moveUpButton;
    }

    public JButton getRemoveStepButton()
    {
        return removeStepButton;
    }

    public VTable getScheduleTable()
    {
        return scheduleTable;
    }

    public JComboBox<Integer> getStartAtStep()
    {
        return startAtStep;
    }

    public VTable getStepTable()
    {
        return stepTable;
    }

    /**
     * Declared after the methods, but all are set in initComponents before the constructor
     * returns.
     */
    private JButton addButton;
    private JButton addScheduleButton;
    private JButton advancedButton;
    private JButton deleteSchedule;
    private JButton duplicateButton;
    private JButton editButton;
    private JButton editScheduleButton;
    private JCheckBox enableCheckbox;
    private JTextField jobNameText;
    private JButton moveDownButton;
    private JButton moveUpButton;
    private JButton removeStepButton;
    private VTable scheduleTable;
    private JComboBox<Integer> startAtStep;
    private VTable stepTable;
}
