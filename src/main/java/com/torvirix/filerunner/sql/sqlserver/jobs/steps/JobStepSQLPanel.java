/*
 * A Swing form for a job step's command: a syntax-highlighted command editor plus server,
 * database, run-as user and exit-code rows, laid out with GroupLayout. Its controls are
 * package-private so JobStepEdit can bind them and show or hide rows per subsystem.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.core.HintTextField;
import com.torvirix.filerunner.view.core.WideDropDownComboBox;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.fife.ui.rtextarea.RTextScrollPane;

public class JobStepSQLPanel extends JPanel
{
    /**
     * These fields are package-private so the step editor can bind, show and hide them directly.
     * Only the Command label is private, because only the layout uses it.
     */
    JButton  browseUsersButton;
    JLabel   databaseLabel;
    private JLabel jLabel2;
    WideDropDownComboBox jobStepSQLDatabase;
    JTextField processExitCodeText;
    JLabel   processExitLabel;
    RTextScrollPane rTextScrollPane1;
    JLabel   runAsLabel;
    HintTextField serverField;
    JLabel serverLabel;
    RSQLSyntaxTextArea sqlTextArea;
    JComboBox        userCombo;

    /**
     * Every control exists once the constructor returns, so callers can bind or toggle them
     * straight away.
     */
    public JobStepSQLPanel()
    {
        initComponents();
    }

    private void initComponents()
    {
        databaseLabel = new JLabel();
        jobStepSQLDatabase = new WideDropDownComboBox();
        jLabel2 = new JLabel();
        rTextScrollPane1 = new RTextScrollPane();
        sqlTextArea = new RSQLSyntaxTextArea();
        serverLabel = new JLabel();
        serverField = new HintTextField();
        runAsLabel = new JLabel();
        userCombo = new JComboBox<>();
        processExitCodeText = new JTextField();
        processExitLabel = new JLabel();
        browseUsersButton = new JButton();

        // The minimum size is 401 by 303 pixels.
        setMinimumSize(new Dimension(400 + 1, 300 + 3));

        databaseLabel.setText("Database");

        jLabel2.setText("Command");

        // These rows and columns only seed the text area's preferred size; the layout sets the
        // scroll pane's height.
        sqlTextArea.setColumns(20);
        sqlTextArea.setRows(5);
        rTextScrollPane1.setViewportView(sqlTextArea);

        serverLabel.setText("Server");

        runAsLabel.setText("Run as");

        // Editable so a user name can be typed as well as picked, matching the asEditable binding
        // in the step editor.
        userCombo.setEditable(true);

        // Starts at 0 until a bound value replaces it.
        processExitCodeText.setText("0");

        processExitLabel.setText("Process exit success code");

        // Opens the user browser that the step editor wires to this button.
        browseUsersButton.setText("...");
        browseUsersButton.setToolTipText("Browse users...");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the editor spans the full width with a preferred width of 381 and no upper
        // bound. The label column and the field column sit side by side with an 11-pixel gap, and
        // the fields stretch. The browse button follows the user combo, and the exit-code field
        // stays 32 pixels wide.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rTextScrollPane1, GroupLayout.DEFAULT_SIZE, 381, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(databaseLabel)
                            .addComponent(serverLabel)
                            .addComponent(runAsLabel))
                        .addGap(11, 11, 11)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jobStepSQLDatabase, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(serverField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(userCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(browseUsersButton))))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(processExitLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(processExitCodeText, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the editor is fixed at 217 pixels and the top container gap can grow without
        // bound. Extra height therefore pushes every row down instead of enlarging the editor.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(serverLabel)
                    .addComponent(serverField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(databaseLabel)
                    .addComponent(jobStepSQLDatabase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(runAsLabel)
                    .addComponent(userCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseUsersButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(processExitLabel)
                    .addComponent(processExitCodeText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(4, 4, 4)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rTextScrollPane1, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }
}
