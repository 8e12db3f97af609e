/*
 * Lays out the Swing panel for editing external tools once, in the constructor, and shows it in a
 * modal dialog on demand. editTools wraps the panel in a fresh DialogView each time, and close
 * hides and disposes the dialog made by the last editTools call. The components sit in
 * package-private fields so that code in this package can fill them and attach listeners; this
 * class adds no listeners of its own.
 */
package com.torvirix.filerunner.view.tools;

import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.HintTextField;
import com.siggemannen.binding.AView;
import com.siggemannen.view.ADialogView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Editor of the external tools (Tools › External tools...): the tool list with its buttons on the
 * left, the fields of the selected tool on the right. ToolHandler binds and drives it.
 */
public class ExternalToolView extends AView {

    /**
     * Created by editTools and used by close, so close may only follow an editTools call; until
     * then it is null.
     */
    private ADialogView jd;
    JList<ExternalTool> toolList;
    JTextField titleTextbox;
    JTextField commandTextBox;
    JButton browseCommandButton;
    JButton argumentHelpButton;
    JTextField argumentTextBox;
    JCheckBox multiCommandCheckBox;
    HintTextField bindingTextField;
    JButton addButton;
    JButton duplicateButton;
    JButton removeButton;
    JButton upButton;
    JButton downButton;
    JButton importButton;
    JButton exportButton;
    JButton advancedButton;
    JButton okButton;
    JButton cancelButton;
    JButton applyButton;

    public ExternalToolView() {
        initComponents();
    }

    /**
     * Shows the modal dialog; returns when it is closed.
     */
    public void editTools(JFrame frame) {
        // A new dialog is built on every call; adding the panel to it takes the panel out of any
        // earlier dialog, since a Swing component has only one parent.
        jd = new DialogView(frame, "External tools", true);
        jd.add(this);
        // pack must follow add, so the size comes from the panel's preferred size, and precede
        // centering, which needs that size.
        jd.pack();
        jd.centerOnCorrectScreen(frame);
        jd.setVisible(true);
    }

    public void close() {
        jd.setVisible(false);
        // After dispose, the next editTools call builds a new dialog rather than reusing this one.
        jd.dispose();
    }

    private void initComponents() {
        toolList = new JList<>();
        // Only one tool can be selected, since the fields on the right show a single tool.
        toolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        toolList.setVisibleRowCount(12);
        // Shows each tool by its title instead of toString, which ExternalTool does not override;
        // a null value becomes an empty row.
        toolList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, value == null ? "" : ((ITool) value).getTitle(), index, isSelected, cellHasFocus);
            }
        });
        addButton = new JButton("Add");
        duplicateButton = new JButton("Duplicate");
        removeButton = new JButton("Remove");
        upButton = new JButton("Up");
        downButton = new JButton("Down");

        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        listButtons.add(addButton);
        listButtons.add(duplicateButton);
        listButtons.add(removeButton);
        listButtons.add(upButton);
        listButtons.add(downButton);
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(new JScrollPane(toolList), BorderLayout.CENTER);
        listPanel.add(listButtons, BorderLayout.PAGE_END);

        titleTextbox = new JTextField(30);
        commandTextBox = new JTextField(30);
        browseCommandButton = new JButton("Browse...");
        argumentHelpButton = new JButton("Placeholders...");
        argumentTextBox = new JTextField(30);
        multiCommandCheckBox = new JCheckBox("Run as one shell command line (sh -c, cmd /c)");
        bindingTextField = new HintTextField("Key binding, e.g. ctrl shift T");

        // The text field takes the center, so it widens with the panel while the two buttons keep
        // their preferred size at the line end.
        JPanel commandPanel = new JPanel(new BorderLayout(4, 0));
        commandPanel.add(commandTextBox, BorderLayout.CENTER);
        JPanel commandButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        commandButtons.add(browseCommandButton);
        commandButtons.add(argumentHelpButton);
        commandPanel.add(commandButtons, BorderLayout.LINE_END);

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        // Each row goes through SQLToolView.addRow, which puts the label in column 0 and the
        // component, filling its cell, in column 1. Only row 5, an empty panel with weighty 1,
        // takes extra height, which keeps the real fields at the top.
        SQLToolView.addRow(fields, 0, "Title:", titleTextbox, 0);
        SQLToolView.addRow(fields, 1, "Command:", commandPanel, 0);
        SQLToolView.addRow(fields, 2, "Arguments:", argumentTextBox, 0);
        // An empty label still fills column 0, so the check box lines up under the text fields.
        SQLToolView.addRow(fields, 3, "", multiCommandCheckBox, 0);
        SQLToolView.addRow(fields, 4, "Key binding:", bindingTextField, 0);
        SQLToolView.addRow(fields, 5, "", new JPanel(), 1);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, fields);
        // The list gets 30% of any extra width and the fields 70%; for example, 100 extra pixels
        // give 30 to the list and 70 to the fields.
        split.setResizeWeight(0.3);

        importButton = new JButton("Import...");
        exportButton = new JButton("Export...");
        advancedButton = new JButton("Advanced");
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        applyButton = new JButton("Apply");
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
        left.add(importButton);
        left.add(exportButton);
        left.add(advancedButton);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        right.add(okButton);
        right.add(cancelButton);
        right.add(applyButton);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(left, BorderLayout.LINE_START);
        bottom.add(right, BorderLayout.LINE_END);

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        add(split, BorderLayout.CENTER);
        add(bottom, BorderLayout.PAGE_END);
    }
}
