/*
 * Lays out the job manager panel. initComponents creates every widget first. It then places a
 * toolbar and the filter field in a north panel, a vertical split of the job table over an edit
 * panel in the centre, and the status bar at the bottom. addToolBarButton appends each button in
 * call order, so the order of those calls is the order on screen. The private fields are only
 * layout containers.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.core.HintTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.JXTable;

/**
 * Form of the job manager: toolbar on top, the filter field, the job table in a vertical split
 * pane with the edit pane below it, and the status bar. Widgets are package-visible so JobAction
 * can wire actions and models into them.
 */
public class JobView extends JPanel
{
    /** Creates new form JobView */
    public JobView()
    {
        // Every field is assigned inside initComponents, so none is null once the constructor
        // returns.
        initComponents();
    }

    private void initComponents()
    {
        jobToolBar = new JToolBar();
        runJobButton = new JButton();
        stopJobButton = new JButton();
        addJobButton = new JButton();
        editJobButton = new JButton();
        removeJobButton = new JButton();
        enableDisableButton = new JButton();
        historyButton = new JButton();
        addServerButton = new JButton();
        // A toggle button keeps its pressed state between clicks, unlike the plain buttons.
        editPane = new JToggleButton();
        filterPanel = new JPanel();
        filterJobTextList = new HintTextField("Filter jobs");
        jobSplitPane = new JSplitPane();
        jobScrollPane = new JScrollPane();
        jobTable = new JXTable();
        editPanel = new JPanel();
        removeStep = new JButton();
        jobStatusBar = new JXStatusBar();

        setLayout(new BorderLayout());

        jobToolBar.setFloatable(false);
        // Rollover makes the toolbar buttons react when the mouse passes over them.
        jobToolBar.setRollover(true);
        addToolBarButton(runJobButton, "Run job");
        addToolBarButton(stopJobButton, "Stop job");
        jobToolBar.addSeparator();
        addToolBarButton(addJobButton, "Add job");
        addToolBarButton(editJobButton, "Edit job");
        addToolBarButton(removeJobButton, "Remove job");
        addToolBarButton(enableDisableButton, "Enable/disable");
        addToolBarButton(historyButton, "History");
        jobToolBar.addSeparator();
        addToolBarButton(addServerButton, "Job servers");
        addToolBarButton(editPane, "Edit pane");

        // The outer BorderLayout takes only one NORTH component, so this panel stacks the toolbar
        // above the filter field.
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(jobToolBar, BorderLayout.NORTH);
        filterPanel.setLayout(new BorderLayout());
        filterPanel.add(filterJobTextList, BorderLayout.CENTER);
        northPanel.add(filterPanel, BorderLayout.SOUTH);
        add(northPanel, BorderLayout.NORTH);

        // The table takes all of the height while the edit pane is hidden.
        jobSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A resize weight of 1 gives all extra height to the table and none to the edit panel.
        jobSplitPane.setResizeWeight(1);
        // Shows the SwingX column control in the scroll pane's corner, where columns can be hidden
        // or shown.
        jobTable.setColumnControlVisible(true);
        jobScrollPane.setViewportView(jobTable);
        jobSplitPane.setTopComponent(jobScrollPane);

        // Left-aligned flow keeps the Remove step button at its preferred size at the start of the
        // edit panel.
        editPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        removeStep.setText("Remove step");
        editPanel.add(removeStep);
        jobSplitPane.setBottomComponent(editPanel);
        add(jobSplitPane, BorderLayout.CENTER);

        add(jobStatusBar, BorderLayout.SOUTH);
    }

    /**
     * Sets the text and button settings, then appends to the toolbar; separators added between
     * calls fall between the buttons.
     */
    private void addToolBarButton(AbstractButton button, String text)
    {
        button.setText(text);
        // Toolbar buttons do not take focus, so clicking them leaves focus on the table.
        button.setFocusable(false);
        // Places the text to the right of any icon the button is given.
        button.setHorizontalTextPosition(SwingConstants.RIGHT);
        jobToolBar.add(button);
    }

    JButton addJobButton;
    JButton addServerButton;
    JButton editJobButton;
    JToggleButton editPane;
    private JPanel editPanel;
    JButton enableDisableButton;
    private JPanel filterPanel;
    JTextField filterJobTextList;
    JButton historyButton;
    private JScrollPane jobScrollPane;
    JSplitPane jobSplitPane;
    JXStatusBar jobStatusBar;
    JXTable jobTable;
    private JToolBar jobToolBar;
    JButton removeJobButton;
    JButton removeStep;
    JButton runJobButton;
    JButton stopJobButton;
}
