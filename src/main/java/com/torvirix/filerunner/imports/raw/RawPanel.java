/*
 * Lays out the whole-file import form on a three-column GridBagLayout. Column 0 holds a label or
 * check box, column 1 holds the field, and column 2 holds an optional extra, which only row 0 uses
 * for the Browse button. Rows 0 to 9 are filled through addRow, and row 10 holds the Import and
 * Cancel buttons at the bottom. The widgets are package-private fields without listeners, so
 * binding and button handling come from other code in the same package.
 */
package com.torvirix.filerunner.imports.raw;

import com.torvirix.filerunner.core.Encoding;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Settings form of the whole-file import: the chosen files, the target table and column, text or
 * binary content, encoding, line splitting, unpacking and the file name column. RawImporter binds
 * the widgets and wires the buttons.
 */
@SuppressWarnings("serial")
public class RawPanel extends JPanel {

    public RawPanel() {
        initComponents();
    }

    private void initComponents() {
        // Unlike the other row labels, this one is kept in a field, so code in the same package
        // can reach it.
        fileLabel = new JLabel("Import file as:");
        filesPreview = new JTextField(40);
        filesPreview.setEditable(false);
        browseButton = new JButton("Browse...");
        tableName = new JTextField(25);
        columnName = new JTextField(25);
        textRadio = new JRadioButton("Text");
        binaryRadio = new JRadioButton("Binary");
        // The group makes the two radio buttons exclusive; neither is selected at the start, so
        // the style stays unset until one is picked.
        ButtonGroup styleGroup = new ButtonGroup();
        styleGroup.add(textRadio);
        styleGroup.add(binaryRadio);
        encodingCombo = new JComboBox<>();
        splitOnNewLinesCheckbox = new JCheckBox("One row per line");
        dataTypeChk = new JCheckBox("Data type");
        fieldType = new JTextField(25);
        fileNameFieldCheck = new JCheckBox("File name column");
        fileNameFieldText = new JTextField(25);
        unpackFileCheckbox = new JCheckBox("Unpack archives (zip, tar, gz...)");
        infoLabel = new JLabel();
        importButton = new JButton("Import");
        cancelButton = new JButton("Cancel");

        // No gaps, so the two radio buttons sit as tightly as a single field in their row.
        JPanel stylePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        stylePanel.add(textRadio);
        stylePanel.add(binaryRadio);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(importButton);
        buttons.add(cancelButton);

        setLayout(new GridBagLayout());
        addRow(0, fileLabel, filesPreview, browseButton);
        addRow(1, new JLabel("Table name"), tableName, null);
        addRow(2, new JLabel("Column name"), columnName, null);
        addRow(3, new JLabel("Content"), stylePanel, null);
        addRow(4, new JLabel("Encoding"), encodingCombo, null);
        // A null label leaves column 0 empty, so the check box lines up with the fields above.
        addRow(5, null, splitOnNewLinesCheckbox, null);
        // The check box takes the label's place, so the row's field is paired with an on/off
        // switch instead of a plain label.
        addRow(6, dataTypeChk, fieldType, null);
        addRow(7, fileNameFieldCheck, fileNameFieldText, null);
        addRow(8, null, unpackFileCheckbox, null);
        // Starts with no text, so the row has no visible content until the label's text is set.
        addRow(9, null, infoLabel, null);

        // This is the only component with weighty 1, so all extra height goes to the button row.
        // PAGE_END then pushes the buttons to its bottom edge, and gridwidth 3 spans all three
        // columns.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 10;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 1;
        c.anchor = GridBagConstraints.PAGE_END;
        add(buttons, c);
    }

    /**
     * Adds one row at the given grid row and skips the label when it is null. The field gets
     * weightx 1, so column 1 absorbs extra width. Constraints are copied on each add, so reusing c
     * is harmless.
     */
    private void addRow(int row, Component label, Component field, Component extra) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 6, 2, 6);
        c.anchor = GridBagConstraints.LINE_START;
        if (label != null) {
            add(label, c);
        }
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
        // The extra sets weightx back to 0 so it keeps a fixed width; it still fills its cell
        // sideways, because the fill setting from the field stays on c.
        if (extra != null) {
            c.gridx = 2;
            c.weightx = 0;
            add(extra, c);
        }
    }

    JRadioButton binaryRadio;
    JButton browseButton;
    JButton cancelButton;
    JTextField columnName;
    JCheckBox dataTypeChk;
    JComboBox<Encoding> encodingCombo;
    JTextField fieldType;
    JLabel fileLabel;
    JCheckBox fileNameFieldCheck;
    JTextField fileNameFieldText;
    JTextField filesPreview;
    JButton importButton;
    JLabel infoLabel;
    JCheckBox splitOnNewLinesCheckbox;
    JTextField tableName;
    JRadioButton textRadio;
    JCheckBox unpackFileCheckbox;
}
