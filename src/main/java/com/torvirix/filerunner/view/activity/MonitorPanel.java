/*
 * Swing form for the activity monitor. A top row holds two spinners for the refresh and keep
 * seconds, and below it nested vertical splits hold the server table, the process table and a
 * details area with a toolbar. The constructor builds the components and then tunes both tables.
 * The getters expose the pieces other code wires up, and the package-private fields give the same
 * access within the package.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.filerunner.view.core.VTable;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SortOrder;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class MonitorPanel extends javax.swing.JPanel {
    
    /**
     * initComponents must run first, because the table settings below act on the fields it
     * creates.
     */
    public MonitorPanel() {
        initComponents();
        serverList.setFillsViewportHeight(true);
        // Clicking a header cycles through ascending, descending and then back to unsorted.
        serverList.setSortOrderCycle(new SortOrder[] {SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED});
        // When one column is resized, only the last column changes width to make up the
        // difference.
        serverList.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        serverList.setColumnControlVisible(true);
        processTable.setColumnControlVisible(true);
        processTable.setSortOrderCycle(new SortOrder[] { SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED });
        // The table stretches to fill the scroll pane's height, so the blank area below the rows
        // still belongs to the table.
        processTable.setFillsViewportHeight(true);
    }
    
    public VTable getServerList() {
        return serverList;
    }
    
    public JButton getStopProcess() {
        return stopProcess;
    }
    
    public JSpinner getRefreshRate() {
        return refreshRate;
    }
    
    public VTable getProcessTable() {
        return processTable;
    }
    
    /**
     * Returns the split pane under the toolbar, not the details panel that holds both.
     */
    public JSplitPane getDetailsPane() {
        return detailSplitPane;
    }

    /**
     * Backs the "Keep old processes" spinner.
     */
    public JSpinner getDecayRate() {
        return decayProcesses;
    }

    public JToggleButton getQueryPlanToggle() {
	return queryPlanToggle;
    }

    public JButton getStudyPlanButton() {
        return studyPlanButton;
    }

    public JButton getExportButton() {
        return exportButton;
    }

	/** This method is called from within the constructor to
	* initialize the form.
	*/
   @SuppressWarnings("unchecked")
   private void initComponents() {

      jLabel2 = new JLabel();
      refreshRate = new JSpinner();
      jLabel3 = new JLabel();
      jLabel4 = new JLabel();
      decayProcesses = new JSpinner();
      jLabel5 = new JLabel();
      jSplitPane2 = new JSplitPane();
      jPanel1 = new JPanel();
      jScrollPane2 = new JScrollPane();
      serverList = new VTable();
      jSplitPane1 = new JSplitPane();
      jScrollPane1 = new JScrollPane();
      processTable = new VTable();
      detailsPanel = new JPanel();
      jToolBar1 = new JToolBar();
      jLabel1 = new JLabel();
      jSeparator1 = new JToolBar.Separator();
      stopProcess = new JButton();
      jSeparator2 = new JToolBar.Separator();
      queryPlanToggle = new JToggleButton();
      studyPlanButton = new JButton();
      exportButton = new JButton();
      detailSplitPane = new JSplitPane();

      jLabel2.setText("Refresh rate");

      // Starts at 1 with a minimum of 1, no maximum and a step of 1, so the refresh rate can't be
      // set to zero.
      refreshRate.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));

      jLabel3.setText("seconds");

      jLabel4.setText("Keep old processes");

      // Starts at 10 with a minimum of 0, no maximum and a step of 1.
      decayProcesses.setModel(new SpinnerNumberModel(Integer.valueOf(10), Integer.valueOf(0), null, Integer.valueOf(1)));

      jLabel5.setText("seconds");

      // Outer vertical split: the server list takes the top 130 pixels, and the process area takes
      // the rest.
      jSplitPane2.setDividerLocation(130);
      jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);

      // Starts with a placeholder 4×4 model of null cells with generic titles.
      serverList.setModel(new DefaultTableModel(
      new Object [][] {
         {null, null, null, null},
         {null, null, null, null},
         {null, null, null, null},
         {null, null, null, null}
      },
      new String [] {
         "Title 1", "Title 2", "Title 3", "Title 4"
      }
   ));
      jScrollPane2.setViewportView(serverList);

      GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      jPanel1Layout.setHorizontalGroup(
         jPanel1Layout.createParallelGroup(Alignment.LEADING)
         .addComponent(jScrollPane2)
      );
      // The server scroll pane prefers 129 pixels and can grow without bound.
      jPanel1Layout.setVerticalGroup(
         jPanel1Layout.createParallelGroup(Alignment.LEADING)
         .addComponent(jScrollPane2, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 129, Short.MAX_VALUE)
      );

      jSplitPane2.setLeftComponent(jPanel1);

      // Inner vertical split: the process table sits above a 200-pixel divider, and the details
      // panel below it.
      jSplitPane1.setDividerLocation(200);
      jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

      processTable.setModel(new DefaultTableModel(
      new Object [][] {
         {null, null, null, null},
         {null, null, null, null},
         {null, null, null, null},
         {null, null, null, null}
      },
      new String [] {
         "Title 1", "Title 2", "Title 3", "Title 4"
      }
   ));
      jScrollPane1.setViewportView(processTable);

      jSplitPane1.setTopComponent(jScrollPane1);

      detailsPanel.setLayout(new BorderLayout());

      // The toolbar can't be dragged off, and its buttons use rollover borders.
      jToolBar1.setFloatable(false);
      jToolBar1.setRollover(true);

      jLabel1.setText("Details");
      // Pads the Details label with 10 pixels on the left and 2 on the right.
      jLabel1.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 2));
      jToolBar1.add(jLabel1);
      jToolBar1.add(jSeparator1);

      stopProcess.setText("Stop process");
      // The button takes no focus, so clicking it leaves keyboard focus where it was.
      stopProcess.setFocusable(false);
      stopProcess.setHorizontalTextPosition(SwingConstants.RIGHT);
      stopProcess.setVerticalTextPosition(SwingConstants.BOTTOM);
      jToolBar1.add(stopProcess);
      jToolBar1.add(jSeparator2);

      queryPlanToggle.setText("Query plan");
      queryPlanToggle.setFocusable(false);
      queryPlanToggle.setHorizontalTextPosition(SwingConstants.RIGHT);
      queryPlanToggle.setVerticalTextPosition(SwingConstants.BOTTOM);
      jToolBar1.add(queryPlanToggle);

      studyPlanButton.setText("Study plan...");
      studyPlanButton.setFocusable(false);
      studyPlanButton.setHorizontalTextPosition(SwingConstants.RIGHT);
      studyPlanButton.setVerticalTextPosition(SwingConstants.BOTTOM);
      jToolBar1.add(studyPlanButton);

      exportButton.setText("Export...");
      exportButton.setFocusable(false);
      exportButton.setHorizontalTextPosition(SwingConstants.RIGHT);
      exportButton.setVerticalTextPosition(SwingConstants.BOTTOM);
      jToolBar1.add(exportButton);

      // The toolbar goes on the top edge and the split pane in the centre, where it takes the
      // remaining space.
      detailsPanel.add(jToolBar1, BorderLayout.PAGE_START);

      // Horizontal split of the detail area, with its divider 350 pixels from the left.
      detailSplitPane.setDividerLocation(350);
      detailsPanel.add(detailSplitPane, BorderLayout.CENTER);

      jSplitPane1.setRightComponent(detailsPanel);

      jSplitPane2.setRightComponent(jSplitPane1);

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      // Horizontal layout: the controls run left to right with both spinners fixed at 43 pixels
      // and a trailing gap of 399 that can grow. The outer split pane spans the full width beneath
      // them.
      layout.setHorizontalGroup(
         layout.createParallelGroup(Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jLabel2)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(refreshRate, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(jLabel3)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(jLabel4)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(decayProcesses, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)
            .addContainerGap(399, Short.MAX_VALUE))
         .addComponent(jSplitPane2)
      );
      // Vertical layout: the controls share one baseline row, then the split pane starts at 536
      // pixels high and takes all spare height.
      layout.setVerticalGroup(
         layout.createParallelGroup(Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(Alignment.BASELINE)
               .addComponent(jLabel2)
               .addComponent(refreshRate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addComponent(jLabel3)
               .addComponent(jLabel4)
               .addComponent(decayProcesses, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addComponent(jLabel5))
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(jSplitPane2, GroupLayout.DEFAULT_SIZE, 536, Short.MAX_VALUE))
      );
   }
	
	/**
	 * Package-private, so classes in this package can reach the components without the getters.
	 */
	JSpinner decayProcesses;
	JSplitPane detailSplitPane;
	JPanel detailsPanel;
	JButton exportButton;
	JLabel jLabel1;
	JLabel jLabel2;
	JLabel jLabel3;
	JLabel jLabel4;
	JLabel jLabel5;
	JPanel jPanel1;
	JScrollPane jScrollPane1;
	JScrollPane jScrollPane2;
	JToolBar.Separator jSeparator1;
	JToolBar.Separator jSeparator2;
	JSplitPane jSplitPane1;
	JSplitPane jSplitPane2;
	JToolBar jToolBar1;
	VTable processTable;
	JToggleButton queryPlanToggle;
	JSpinner refreshRate;
	VTable serverList;
	JButton stopProcess;
	JButton studyPlanButton;
}
