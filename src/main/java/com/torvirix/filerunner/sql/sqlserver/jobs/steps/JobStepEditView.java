/*
 * The constructor assembles the form once: a header grid, a centre where stepContentPanel sits
 * above advancedPanel, and a button bar split into a left toggle and right-aligned Save and
 * Cancel. The two content panels start empty with BorderLayout, so a panel added at their centre
 * fills them. The toggle and buttons get no listeners here, so showing advancedPanel and saving or
 * cancelling depend on the code that binds them.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.core.WideDropDownComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Form of one job step: name, subsystem and proxy on top, the subsystem's command panel in
 * stepContentPanel, the advanced settings in advancedPanel below it, and the buttons at the
 * bottom. Widgets are package-visible so JobStepEdit can bind them and fill the two panels.
 */
public class JobStepEditView extends JPanel
{
    public JobStepEditView()
    {
        initComponents();
    }

    private void initComponents()
    {
        // Must be created before the addRow calls, which add each label and field to it.
        headerPanel = new JPanel(new GridBagLayout());
        stepNameLabel = new JLabel("Step name");
        stepNameText = new JTextField(30);
        stepTypeLabel = new JLabel("Type");
        stepCommandType = new WideDropDownComboBox<>();
        runAsProxyLabel = new JLabel("Run as");
        runAsProxy = new JComboBox<>();
        centerPanel = new JPanel(new BorderLayout());
        stepContentPanel = new JPanel(new BorderLayout());
        advancedPanel = new JPanel(new BorderLayout());
        buttonPanel = new JPanel(new BorderLayout());
        advancedSettingButton = new JToggleButton("Advanced");
        okCancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        saveStepButton = new JButton("Save step");
        cancelButton = new JButton("Cancel");

        setLayout(new BorderLayout());

        addRow(0, stepNameLabel, stepNameText);
        addRow(1, stepTypeLabel, stepCommandType);
        addRow(2, runAsProxyLabel, runAsProxy);
        add(headerPanel, BorderLayout.NORTH);

        advancedPanel.setBorder(BorderFactory.createTitledBorder("Advanced"));
        centerPanel.add(stepContentPanel, BorderLayout.CENTER);
        // In the south slot advancedPanel keeps its preferred height and stepContentPanel takes
        // the rest of the space.
        centerPanel.add(advancedPanel, BorderLayout.SOUTH);
        add(centerPanel, BorderLayout.CENTER);

        // The advanced toggle sits on the left, away from Save and Cancel.
        okCancelPanel.add(saveStepButton);
        okCancelPanel.add(cancelButton);
        JPanel togglePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        togglePanel.add(advancedSettingButton);
        buttonPanel.add(togglePanel, BorderLayout.WEST);
        // WEST and EAST keep the two button groups at opposite ends however wide the form is.
        buttonPanel.add(okCancelPanel, BorderLayout.EAST);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Puts one label and field into a header row; the field's weight and fill let column 1 take
     * the spare width.
     */
    private void addRow(int row, JLabel label, Component field)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 6, 2, 6);
        c.anchor = GridBagConstraints.LINE_START;
        headerPanel.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        headerPanel.add(field, c);
    }

    /**
     * Package-visible fields are the ones bound from outside; the private panels and two labels
     * are used only to build the layout.
     */
    JPanel advancedPanel;
    JToggleButton advancedSettingButton;
    private JPanel buttonPanel;
    JButton cancelButton;
    private JPanel centerPanel;
    private JPanel headerPanel;
    private JPanel okCancelPanel;
    JComboBox<SQLServerAgentProxy> runAsProxy;
    JLabel runAsProxyLabel;
    JButton saveStepButton;
    WideDropDownComboBox<Subsystem> stepCommandType;
    JPanel stepContentPanel;
    private JLabel stepNameLabel;
    JTextField stepNameText;
    private JLabel stepTypeLabel;
}
