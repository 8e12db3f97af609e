/*
 * Builds the job history panel with two parts. A fixed toolbar holding Refresh and Stop sits at
 * the top. Below it, a split pane shows a checkbox tree on the left and a tree table of log
 * records on the right. The components are created here without any behaviour; JobHistoryViewer
 * reaches the package-private fields to set models, renderers and actions on them.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.core.JCheckBoxTree;
import com.torvirix.filerunner.view.core.VTreeTable;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class JobHistoryView extends JPanel
{
    /** Creates new form JobHistoryView */
    public JobHistoryView()
    {
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {
        jToolBar1 = new JToolBar();
        refreshButton = new JButton();
        stopButton = new JButton();
        jSplitPane1 = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        objectTree = new JCheckBoxTree();
        jScrollPane2 = new JScrollPane();
        historyLogTable = new VTreeTable();

        setLayout(new BorderLayout());

        // A non-floatable toolbar cannot be dragged out of the panel.
        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        refreshButton.setText("Refresh");
        // Non-focusable buttons leave keyboard focus on the tree or table when clicked.
        refreshButton.setFocusable(false);
        refreshButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jToolBar1.add(refreshButton);

        stopButton.setText("Stop");
        stopButton.setFocusable(false);
        stopButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jToolBar1.add(stopButton);

        add(jToolBar1, BorderLayout.NORTH);

        // The left tree pane starts 300 pixels wide.
        jSplitPane1.setDividerLocation(300);

        jScrollPane1.setViewportView(objectTree);

        jSplitPane1.setLeftComponent(jScrollPane1);

        // Wide columns such as Message scroll horizontally instead of being squeezed to the
        // viewport width.
        historyLogTable.setHorizontalScrollEnabled(true);
        jScrollPane2.setViewportView(historyLogTable);

        jSplitPane1.setRightComponent(jScrollPane2);

        add(jSplitPane1, BorderLayout.CENTER);
    }

    /**
     * Package-private, like the tree and both buttons, so the viewer in this package can configure
     * them directly.
     */
    VTreeTable historyLogTable;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSplitPane jSplitPane1;
    private JToolBar jToolBar1;
    JCheckBoxTree objectTree;
    JButton refreshButton;
    JButton stopButton;
}
