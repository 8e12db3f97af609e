/*
 * Lays out a Swing debugger panel. A toolbar holds Run, Stop, Step over, Step into and an Enable
 * breakpoints toggle; below it a horizontal split places an SQL code editor on the left and, on
 * the right, a vertical split whose top shows a Name/Value variable table. The constructor only
 * builds and arranges the components and attaches no listeners or data. initComponents sits
 * between form-designer GEN markers, so hand edits there may be overwritten when the form is
 * regenerated.
 */
package com.torvirix.filerunner.sql.run;

import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;

public class DebugView extends javax.swing.JPanel {

    /**
     * Creates new form DebugView
     */
    public DebugView() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created before any is configured, because later steps nest them
        // inside one another: code area into scroll pane, scroll pane into split pane.
        jToolBar1 = new javax.swing.JToolBar();
        runButton = new javax.swing.JButton();
        stopButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        stepOverButton = new javax.swing.JButton();
        stepInto = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        enableBreakPointsButton = new javax.swing.JToggleButton();
        jSplitPane1 = new javax.swing.JSplitPane();
        rTextScrollPane1 = new org.fife.ui.rtextarea.RTextScrollPane();
        codeArea = new RSQLSyntaxTextArea();
        jSplitPane2 = new javax.swing.JSplitPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        variableTable = new com.torvirix.filerunner.view.core.VTable();

        jToolBar1.setRollover(true);

        runButton.setText("Run");
        // Toolbar buttons are made non-focusable so that clicking them does not take keyboard
        // focus away from the editor.
        runButton.setFocusable(false);
        // The text is centred and placed below where an icon would sit; no icon is set, so only
        // the label shows.
        runButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        runButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(runButton);

        stopButton.setText("Stop");
        stopButton.setFocusable(false);
        stopButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        stopButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(stopButton);
        jToolBar1.add(jSeparator1);

        stepOverButton.setText("Step over");
        stepOverButton.setFocusable(false);
        stepOverButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        stepOverButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(stepOverButton);

        stepInto.setText("Step into");
        stepInto.setFocusable(false);
        stepInto.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        stepInto.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(stepInto);
        jToolBar1.add(jSeparator2);

        // Breakpoints start enabled, and the toggle keeps its selected state between clicks.
        enableBreakPointsButton.setSelected(true);
        enableBreakPointsButton.setText("Enable breakpoints");
        enableBreakPointsButton.setFocusable(false);
        enableBreakPointsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        enableBreakPointsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(enableBreakPointsButton);

        // The editor starts 300 pixels wide. A resize weight of 0.5 shares any gained or lost
        // width equally between the editor and the right side.
        jSplitPane1.setDividerLocation(300);
        jSplitPane1.setResizeWeight(0.5);

        // Columns and rows only set the editor's preferred size; the scroll pane and split pane
        // decide its actual size.
        codeArea.setColumns(20);
        codeArea.setRows(5);
        rTextScrollPane1.setViewportView(codeArea);

        jSplitPane1.setLeftComponent(rTextScrollPane1);

        // The right side is split top and bottom, with the divider 200 pixels down, and again
        // shares resizing evenly.
        jSplitPane2.setDividerLocation(200);
        jSplitPane2.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane2.setResizeWeight(0.5);

        // The table starts with no rows and two columns, Name and Value, which match the getters
        // of a debug variable.
        variableTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Name", "Value"
            }
        ));
        jScrollPane2.setViewportView(variableTable);

        jSplitPane2.setTopComponent(jScrollPane2);

        jSplitPane1.setRightComponent(jSplitPane2);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, both the toolbar and the split stretch to the full width of the panel; the
        // split prefers a width of 842 pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 842, Short.MAX_VALUE)
        );
        // Vertically, the toolbar is fixed at 25 pixels, and the split, preferring 571, takes all
        // the remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 571, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea codeArea;
    /**
     * The fields are package-private, so other classes in this package can reach the buttons,
     * editor and table directly to wire up behaviour.
     */
    javax.swing.JToggleButton enableBreakPointsButton;
    javax.swing.JScrollPane jScrollPane2;
    javax.swing.JToolBar.Separator jSeparator1;
    javax.swing.JToolBar.Separator jSeparator2;
    javax.swing.JSplitPane jSplitPane1;
    javax.swing.JSplitPane jSplitPane2;
    javax.swing.JToolBar jToolBar1;
    org.fife.ui.rtextarea.RTextScrollPane rTextScrollPane1;
    javax.swing.JButton runButton;
    javax.swing.JButton stepInto;
    javax.swing.JButton stepOverButton;
    javax.swing.JButton stopButton;
    com.torvirix.filerunner.view.core.VTable variableTable;
    // End of variables declaration//GEN-END:variables
}
