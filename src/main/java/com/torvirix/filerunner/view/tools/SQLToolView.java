/*
 * Lays out the Swing panel for editing SQL tools in the constructor and shows it in a modal dialog
 * through editTools; close hides and disposes that dialog. The components are package-private
 * fields that other code in the package fills and binds. The static addRow helper builds the
 * two-column rows of this panel and also of the external tool editor, so a change to it alters
 * both dialogs.
 */
package com.torvirix.filerunner.view.tools;

import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.HintTextField;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;
import com.siggemannen.binding.AView;
import com.siggemannen.view.ADialogView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Editor of the SQL tools (Tools › SQL tools...): the tool list with its buttons on the left, the
 * fields of the selected tool on the right. ToolHandler binds and drives it.
 */
public class SQLToolView extends AView {

    /**
     * Set by editTools and used by close, so close may only follow an editTools call.
     */
    private ADialogView jd;
    JList<SQLTool> toolList;
    JTextField sqlTitleTextbox;
    RSQLSyntaxTextArea sqlCommandTextArea;
    JButton sqlArgumentHelpButton;
    HintTextField bindingTextField;
    JCheckBox runInTextModeCheckbox;
    JCheckBox showInMenuCheckbox;
    JList<SQLObjectType> typesList;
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

    public SQLToolView() {
        initComponents();
    }

    /**
     * Shows the modal dialog; returns when it is closed.
     */
    public void editTools(JFrame frame) {
        // Each call builds a new dialog and moves the panel into it; pack comes after add so the
        // dialog is sized from the panel, and centering needs that size.
        jd = new DialogView(frame, "SQL tools", true);
        jd.add(this);
        jd.pack();
        jd.centerOnCorrectScreen(frame);
        jd.setVisible(true);
    }

    public void close() {
        jd.setVisible(false);
        jd.dispose();
    }

    private void initComponents() {
        toolList = new JList<>();
        // One tool at a time, matching the single set of fields on the right.
        toolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Renders the title instead of toString, which SQLTool does not override; null values show
        // as blank rows.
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

        sqlTitleTextbox = new JTextField(30);
        sqlCommandTextArea = new RSQLSyntaxTextArea();
        // 12 rows by 50 columns set the editor's preferred size, and through it the packed size of
        // the dialog.
        sqlCommandTextArea.setRows(12);
        sqlCommandTextArea.setColumns(50);
        sqlArgumentHelpButton = new JButton("Placeholders...");
        bindingTextField = new HintTextField("Key binding, e.g. ctrl shift T");
        runInTextModeCheckbox = new JCheckBox("Show the results as text");
        showInMenuCheckbox = new JCheckBox("Show in the Tools menu");
        // No selection mode is set, so JList's default multiple-interval selection applies and
        // several object types can be chosen for one tool.
        typesList = new JList<>();
        typesList.setVisibleRowCount(6);

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        addRow(fields, 0, "Title:", sqlTitleTextbox, 0);
        // This is the only row with weighty 1, so all extra height from resizing the dialog goes
        // to the SQL editor.
        addRow(fields, 1, "SQL command:", new RTextScrollPane(sqlCommandTextArea), 1);
        // The FlowLayout wrapper keeps the button at its preferred size; added directly, addRow's
        // BOTH fill would stretch it across the column.
        JPanel helpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        helpPanel.add(sqlArgumentHelpButton);
        addRow(fields, 2, "", helpPanel, 0);
        addRow(fields, 3, "Key binding:", bindingTextField, 0);
        // Both check boxes share row 4, side by side, behind an empty label.
        JPanel checks = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        checks.add(runInTextModeCheckbox);
        checks.add(showInMenuCheckbox);
        addRow(fields, 4, "", checks, 0);
        addRow(fields, 5, "Object types:", new JScrollPane(typesList), 0);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, fields);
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

    /**
     * A label in the first column and the component in the second; a weighty row takes the extra
     * height.
     */
    static void addRow(JPanel panel, int row, String label, Component component, double weighty) {
        // One constraints object serves both cells; GridBagLayout copies the constraints when a
        // component is added, so changing them for the component afterwards leaves the label's
        // settings intact.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.insets = new Insets(2, 2, 2, 2);
        // NORTHWEST keeps a label at the top left of a tall row, such as the one beside the SQL
        // editor, instead of centering it vertically.
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        // Only column 1 has weightx 1, so it receives all extra width and the label column stays
        // as wide as its widest label; an empty label still takes its cell.
        c.weightx = 1;
        c.weighty = weighty;
        c.fill = GridBagConstraints.BOTH;
        panel.add(component, c);
    }
}
