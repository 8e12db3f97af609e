/*
 * Builds the main window as one Swing component tree: a top toolbar with two toggles, a database
 * selector and an execute button; a horizontal split whose left side stacks a second toolbar over
 * a card panel that switches between a database tree with an opened-files list and a project
 * folder tree; a right side that is itself a card panel holding a script area and a file table;
 * and a status bar at the bottom. The constructor runs initComponents once to create and nest
 * every field. The getters expose a few of those pieces, and no listeners are attached here.
 */
package com.torvirix.filerunner.view;

import com.google.inject.Singleton;
import com.torvirix.filerunner.view.core.HintTextField;
import com.torvirix.filerunner.view.core.JCheckBoxTree;
import com.torvirix.filerunner.view.core.WideDropDownComboBox;
import com.siggemannen.binding.AView;

import java.awt.Component;

import javax.swing.JPanel;

import org.jdesktop.swingx.JXList;

@Singleton
public class MainPanel extends AView {

    javax.swing.JButton addDBButton;
    javax.swing.JButton addDirButton;
    javax.swing.JButton addProjectDirectoryButton;
    javax.swing.JButton browseButton;
    javax.swing.JTextField browseFolder;
    /**
     * Despite its name this is a scroll pane, and its viewport shows dbTree as the top half of
     * recentSplitPane.
     */
    javax.swing.JScrollPane checkboxPanel;
    javax.swing.JButton clearButton;
    javax.swing.JButton collapseExpandButton;
    /**
     * Sits in the top toolbar, capped at 200 by 23 pixels so the toolbar cannot stretch it across
     * the window.
     */
    com.torvirix.filerunner.view.core.WideDropDownComboBox databaseCombobox;
    com.torvirix.filerunner.view.core.JCheckBoxTree dbTree;
    javax.swing.JButton downButton;
    javax.swing.JButton executeScriptButton;
    javax.swing.JPanel filePanel;
    javax.swing.JScrollPane fileScrollPane;
    /**
     * Starts with a four-by-four table of empty cells under generic titles, so showing real rows
     * means setting a new model.
     */
    org.jdesktop.swingx.JXTable fileTable;
    javax.swing.JButton filterProjectButton;
    com.torvirix.filerunner.view.core.HintTextField filterRecents;
    javax.swing.JPanel innerFilePanel;
    javax.swing.JPanel innerScriptPanel;
    /**
     * Outermost wrapper: its BorderLayout puts toolBar at the top, mainSplitPane in the centre and
     * jPanel2 with the status bar at the bottom, and it fills this panel with no margins.
     */
    javax.swing.JPanel jPanel1;
    javax.swing.JPanel jPanel2;
    /**
     * CardLayout container on the right of mainSplitPane, holding scriptPanel under the name
     * "card2" and filePanel under "card3".
     */
    javax.swing.JPanel jPanel4;
    javax.swing.JPanel jPanel5;
    javax.swing.JScrollPane jScrollPane1;
    javax.swing.JScrollPane jScrollPane2;
    javax.swing.JToolBar.Separator jSeparator1;
    javax.swing.JToolBar.Separator jSeparator2;
    javax.swing.JToolBar.Separator jSeparator3;
    javax.swing.JToolBar.Separator jSeparator4;
    javax.swing.JToolBar.Separator jSeparator5;
    javax.swing.JToolBar.Separator jSeparator6;
    javax.swing.JToolBar.Separator jSeparator7;
    javax.swing.JToolBar.Separator jSeparator8;
    javax.swing.JToolBar jToolBar1;
    javax.swing.JToolBar jToolBar2;
    javax.swing.JSplitPane mainSplitPane;
    org.jdesktop.swingx.JXTree projectFolderTree;
    javax.swing.JPanel projectTreePanel;
    javax.swing.JToggleButton projectViewButton;
    org.jdesktop.swingx.JXList recentList;
    javax.swing.JPanel recentPanel;
    javax.swing.JSplitPane recentSplitPane;
    javax.swing.JToggleButton recentToggler;
    javax.swing.JButton reloadDBButton;
    javax.swing.JButton removeProjectDirButton;
    javax.swing.JPanel scriptPanel;
    /**
     * CardLayout container under jToolBar1, holding recentSplitPane as "cardDb" and
     * projectTreePanel as "cardProjectTree".
     */
    javax.swing.JPanel serverContentPanel;
    javax.swing.JPanel serverPanel;
    org.jdesktop.swingx.JXStatusBar statusBar;
    javax.swing.JToggleButton toggleFileScriptButton;
    javax.swing.JToggleButton toggleServersButton;
    javax.swing.JToolBar toolBar;
    javax.swing.JButton upButton;

    /**
     * Every component field is null until initComponents returns, so nothing may use the fields
     * before this constructor has finished.
     */
    public MainPanel() {
        super();
        initComponents();
    }

    public WideDropDownComboBox getDatabaseCombobox() {
        return databaseCombobox;
    }

    public JXList getRecentList() {
        return recentList;
    }

    public HintTextField getFilterRecents() {
        return filterRecents;
    }

    /**
     * Unlike the other getters this one locks on the panel instance, though it only reads a field
     * that is assigned once in initComponents.
     */
    public synchronized JCheckBoxTree getCheckBoxTree() {
        return dbTree;
    }

    /**
     * Returns only the split pane, so a caller gets the left and right areas without the top
     * toolbar or the status bar, which stay inside jPanel1.
     */
    public Component getMainComponent() {
        return mainSplitPane;
    }

    public JPanel getInnerFilePanel() {
        return innerFilePanel;
    }

    /**
     * Its BorderLayout is empty when built, and scriptPanel places it at CENTER so whatever is
     * added later fills the script card.
     */
    public JPanel getInnerScriptPanel() {
        return innerScriptPanel;
    }

    /**
     * The returned panel uses CardLayout, so switching between the script and file views means
     * calling that layout's show with "card2" or "card3".
     */
    public JPanel getJPanel4() {
        return jPanel4;
    }

    /**
     * The unchecked warning comes from the raw AbstractListModel given to recentList below.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created first and only then configured and nested, because the layout
        // code below refers to every one of these fields and would fail on any still null.
        jPanel1 = new javax.swing.JPanel();
        toolBar = new javax.swing.JToolBar();
        toggleServersButton = new javax.swing.JToggleButton();
        toggleFileScriptButton = new javax.swing.JToggleButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        databaseCombobox = new WideDropDownComboBox();
        jSeparator4 = new javax.swing.JToolBar.Separator();
        executeScriptButton = new javax.swing.JButton();
        mainSplitPane = new javax.swing.JSplitPane();
        serverPanel = new javax.swing.JPanel();
        jToolBar1 = new javax.swing.JToolBar();
        projectViewButton = new javax.swing.JToggleButton();
        jSeparator7 = new javax.swing.JToolBar.Separator();
        addDBButton = new javax.swing.JButton();
        jSeparator5 = new javax.swing.JToolBar.Separator();
        reloadDBButton = new javax.swing.JButton();
        jSeparator6 = new javax.swing.JToolBar.Separator();
        recentToggler = new javax.swing.JToggleButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        serverContentPanel = new javax.swing.JPanel();
        recentSplitPane = new javax.swing.JSplitPane();
        checkboxPanel = new javax.swing.JScrollPane();
        dbTree = new JCheckBoxTree();
        recentPanel = new javax.swing.JPanel();
        filterRecents = new HintTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        recentList = new org.jdesktop.swingx.JXList();
        projectTreePanel = new javax.swing.JPanel();
        jToolBar2 = new javax.swing.JToolBar();
        addProjectDirectoryButton = new javax.swing.JButton();
        removeProjectDirButton = new javax.swing.JButton();
        jSeparator3 = new javax.swing.JToolBar.Separator();
        collapseExpandButton = new javax.swing.JButton();
        jSeparator8 = new javax.swing.JToolBar.Separator();
        filterProjectButton = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        projectFolderTree = new org.jdesktop.swingx.JXTree();
        jPanel4 = new javax.swing.JPanel();
        scriptPanel = new javax.swing.JPanel();
        innerScriptPanel = new javax.swing.JPanel();
        filePanel = new javax.swing.JPanel();
        innerFilePanel = new javax.swing.JPanel();
        browseFolder = new javax.swing.JTextField();
        fileScrollPane = new javax.swing.JScrollPane();
        fileTable = new org.jdesktop.swingx.JXTable();
        jPanel5 = new javax.swing.JPanel();
        addDirButton = new javax.swing.JButton();
        downButton = new javax.swing.JButton();
        clearButton = new javax.swing.JButton();
        browseButton = new javax.swing.JButton();
        upButton = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        statusBar = new org.jdesktop.swingx.JXStatusBar();

        jPanel1.setLayout(new java.awt.BorderLayout());

        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        // getResource returns null when the icon is not on the classpath, and ImageIcon then
        // throws on that null URL, so a missing image stops the whole panel from being built.
        toggleServersButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/torvirix/filerunner/view/results/resources/small/data_table.png"))); // NOI18N
        toggleServersButton.setSelected(true);
        toggleServersButton.setText("Settings");
        // Non-focusable toolbar buttons leave keyboard focus in the component the user was working
        // in when clicked.
        toggleServersButton.setFocusable(false);
        toggleServersButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        toggleServersButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(toggleServersButton);

        toggleFileScriptButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/torvirix/filerunner/view/results/resources/small/folder_document.png"))); // NOI18N
        toggleFileScriptButton.setText("File / script mode");
        toggleFileScriptButton.setFocusable(false);
        toggleFileScriptButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        toggleFileScriptButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(toggleFileScriptButton);
        toolBar.add(jSeparator1);

        databaseCombobox.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // The drop-down shows at most 15 rows before it scrolls.
        databaseCombobox.setMaximumRowCount(15);
        // JToolBar lays out with a box layout that honours maximum size, which is why this cap
        // limits the combo box width.
        databaseCombobox.setMaximumSize(new java.awt.Dimension(200, 23));
        toolBar.add(databaseCombobox);
        toolBar.add(jSeparator4);

        executeScriptButton.setText("Execute!");
        executeScriptButton.setFocusable(false);
        executeScriptButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        toolBar.add(executeScriptButton);

        jPanel1.add(toolBar, java.awt.BorderLayout.PAGE_START);

        // The divider starts 220 pixels from the left edge, which sets the initial width of
        // serverPanel.
        mainSplitPane.setDividerLocation(220);
        mainSplitPane.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // Tab traversal stays within the split pane instead of moving on to the toolbars or the
        // status bar.
        mainSplitPane.setFocusCycleRoot(true);

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        projectViewButton.setText("Projects");
        projectViewButton.setFocusable(false);
        projectViewButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        projectViewButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(projectViewButton);
        jToolBar1.add(jSeparator7);

        addDBButton.setText("Servers...");
        addDBButton.setFocusable(false);
        jToolBar1.add(addDBButton);
        jToolBar1.add(jSeparator5);

        reloadDBButton.setText("Reload");
        reloadDBButton.setFocusable(false);
        jToolBar1.add(reloadDBButton);
        jToolBar1.add(jSeparator6);

        recentToggler.setSelected(true);
        recentToggler.setText("Opened files");
        recentToggler.setFocusable(false);
        recentToggler.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        recentToggler.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(recentToggler);
        jToolBar1.add(jSeparator2);

        // CardLayout shows the first card added, so the database card is visible at start until
        // the layout is told to show "cardProjectTree".
        serverContentPanel.setLayout(new java.awt.CardLayout());

        // In a vertical split the left component is the top one, so dbTree gets the first 300
        // pixels and the opened-files panel the rest.
        recentSplitPane.setDividerLocation(300);
        recentSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        // Hiding the root while showing root handles makes each child of the root appear as its
        // own top-level node with an expand handle.
        dbTree.setRootVisible(false);
        dbTree.setShowsRootHandles(true);
        checkboxPanel.setViewportView(dbTree);

        recentSplitPane.setLeftComponent(checkboxPanel);

        filterRecents.setHint("Filter opened documents...");
        // The 20 by 20 preferred size matters only for width, where the group layout stretches it
        // to the panel anyway; the vertical group fixes its height at 26.
        filterRecents.setPreferredSize(new java.awt.Dimension(20, 20));

        // This model is fixed at five string entries and has no add or remove methods, so changing
        // the opened-files list means replacing the model.
        recentList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(recentList);

        javax.swing.GroupLayout recentPanelLayout = new javax.swing.GroupLayout(recentPanel);
        recentPanel.setLayout(recentPanelLayout);
        // Both the list and the filter field stretch to the full width, the list starting from a
        // preferred width of 217.
        recentPanelLayout.setHorizontalGroup(
            recentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 217, Short.MAX_VALUE)
            .addComponent(filterRecents, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Minimum, preferred and maximum of the filter field all resolve to 26 pixels, so it never
        // grows, and the list directly under it with a zero gap takes any extra height.
        recentPanelLayout.setVerticalGroup(
            recentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(recentPanelLayout.createSequentialGroup()
                .addComponent(filterRecents, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 204, Short.MAX_VALUE))
        );

        recentSplitPane.setRightComponent(recentPanel);

        // The strings given when cards are added are the only keys CardLayout uses to show them,
        // so renaming one breaks any show call that uses the old name.
        serverContentPanel.add(recentSplitPane, "cardDb");

        jToolBar2.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jToolBar2.setFloatable(false);
        jToolBar2.setRollover(true);

        addProjectDirectoryButton.setText("Add");
        addProjectDirectoryButton.setFocusable(false);
        addProjectDirectoryButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        addProjectDirectoryButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar2.add(addProjectDirectoryButton);

        removeProjectDirButton.setText("Remove");
        removeProjectDirButton.setFocusable(false);
        removeProjectDirButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        removeProjectDirButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar2.add(removeProjectDirButton);
        jToolBar2.add(jSeparator3);

        collapseExpandButton.setText("Exp/Collapse");
        collapseExpandButton.setToolTipText("");
        collapseExpandButton.setFocusable(false);
        collapseExpandButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        collapseExpandButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar2.add(collapseExpandButton);
        jToolBar2.add(jSeparator8);

        filterProjectButton.setText("Filter...");
        filterProjectButton.setFocusable(false);
        filterProjectButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        filterProjectButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar2.add(filterProjectButton);

        // Asks the tree UI to cache less size information per row.
        projectFolderTree.setLargeModel(true);
        projectFolderTree.setShowsRootHandles(true);
        jScrollPane2.setViewportView(projectFolderTree);

        javax.swing.GroupLayout projectTreePanelLayout = new javax.swing.GroupLayout(projectTreePanel);
        projectTreePanel.setLayout(projectTreePanelLayout);
        projectTreePanelLayout.setHorizontalGroup(
            projectTreePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE)
        );
        // The toolbar height is fixed at 25, the tree scroll pane takes the remaining height, and
        // a fixed 6-pixel gap stays below it.
        projectTreePanelLayout.setVerticalGroup(
            projectTreePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(projectTreePanelLayout.createSequentialGroup()
                .addComponent(jToolBar2, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 505, Short.MAX_VALUE)
                .addGap(6, 6, 6))
        );

        serverContentPanel.add(projectTreePanel, "cardProjectTree");

        javax.swing.GroupLayout serverPanelLayout = new javax.swing.GroupLayout(serverPanel);
        serverPanel.setLayout(serverPanelLayout);
        // A minimum and preferred width of 0 lets jToolBar1 shrink to nothing, so the split
        // divider can be dragged left past the toolbar's natural width without the layout pushing
        // back.
        serverPanelLayout.setHorizontalGroup(
            serverPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
            .addComponent(serverContentPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Toolbar fixed at 25 pixels high, with the card panel directly below taking all remaining
        // height.
        serverPanelLayout.setVerticalGroup(
            serverPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(serverPanelLayout.createSequentialGroup()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(serverContentPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 536, Short.MAX_VALUE))
        );

        mainSplitPane.setLeftComponent(serverPanel);

        jPanel4.setLayout(new java.awt.CardLayout());

        scriptPanel.setLayout(new java.awt.BorderLayout());

        innerScriptPanel.setLayout(new java.awt.BorderLayout());
        scriptPanel.add(innerScriptPanel, java.awt.BorderLayout.CENTER);

        // Being added first, the script card is the one shown at start; the file card appears only
        // after the layout is told to show "card3".
        jPanel4.add(scriptPanel, "card2");

        filePanel.setLayout(new java.awt.BorderLayout());

        fileTable.setModel(new javax.swing.table.DefaultTableModel(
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
        // When the table is resized, every column grows or shrinks instead of a horizontal scroll
        // bar appearing.
        fileTable.setAutoResizeMode(org.jdesktop.swingx.JXTable.AUTO_RESIZE_ALL_COLUMNS);
        fileScrollPane.setViewportView(fileTable);

        addDirButton.setText("Add dirs...");

        downButton.setText("Down");

        clearButton.setText("Clear");

        browseButton.setText("Add files...");

        upButton.setText("Up");

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        // Each button stretches to the column width, which comes from the browse button's
        // preferred 97 pixels.
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(browseButton, javax.swing.GroupLayout.DEFAULT_SIZE, 97, Short.MAX_VALUE)
            .addComponent(clearButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(downButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(upButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(addDirButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Buttons stack top to bottom in the order Add files, Add dirs, Up, Down, Clear with
        // related gaps, and the closing container gap can grow without limit, so spare height
        // collects below the buttons.
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addComponent(browseButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(addDirButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(upButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(downButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(clearButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout innerFilePanelLayout = new javax.swing.GroupLayout(innerFilePanel);
        innerFilePanel.setLayout(innerFilePanelLayout);
        // The path field spans the full width; under it the table scroll pane, preferred 488 wide
        // and free to grow, sits beside the button column, which is held at its preferred width.
        innerFilePanelLayout.setHorizontalGroup(
            innerFilePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(innerFilePanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(innerFilePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(browseFolder)
                    .addGroup(innerFilePanelLayout.createSequentialGroup()
                        .addComponent(fileScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The button column keeps its preferred height, while the table scroll pane has minimum
        // and preferred height 0 and unlimited maximum, so it fills whatever height is left and
        // may shrink to nothing.
        innerFilePanelLayout.setVerticalGroup(
            innerFilePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(innerFilePanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(browseFolder, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(innerFilePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(innerFilePanelLayout.createSequentialGroup()
                        .addComponent(jPanel5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                    .addComponent(fileScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
        );

        filePanel.add(innerFilePanel, java.awt.BorderLayout.CENTER);

        jPanel4.add(filePanel, "card3");

        mainSplitPane.setRightComponent(jPanel4);

        jPanel1.add(mainSplitPane, java.awt.BorderLayout.CENTER);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The gap and the status bar share one parallel group, so the bar stretches across the
        // full width from a preferred 827 pixels.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 827, Short.MAX_VALUE)
            .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(statusBar, javax.swing.GroupLayout.DEFAULT_SIZE, 827, Short.MAX_VALUE))
        );
        // The bar prefers 32 pixels of height but can grow, and the zero-minimum gap lets the
        // whole strip shrink.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 32, Short.MAX_VALUE)
            .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(statusBar, javax.swing.GroupLayout.DEFAULT_SIZE, 32, Short.MAX_VALUE))
        );

        // PAGE_END gives the status strip its preferred height, and the centre split pane takes
        // all other vertical space.
        jPanel1.add(jPanel2, java.awt.BorderLayout.PAGE_END);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // jPanel1 is aligned to the trailing edge with a zero gap after it and stretches without
        // limit, so it fills this panel's whole width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
        // Zero gaps above and below make jPanel1 take this panel's full height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }// </editor-fold>//GEN-END:initComponents

}
