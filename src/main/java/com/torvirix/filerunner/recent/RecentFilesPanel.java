/*
 * Lays out a recent-files panel: a hinted search field and a Close button on top, a row of date
 * shortcut links with a from/to pair of date pickers below it, and a table in a scroll pane that
 * fills the rest. The constructor builds the components, puts the table into the scroll pane and
 * evens out the link colours. Callers reach the table and search field through the getters, and
 * other classes in this package can also reach the package-visible fields. No listeners are
 * attached in this class.
 */
package com.torvirix.filerunner.recent;

import com.torvirix.filerunner.view.core.HintTextField;
import com.siggemannen.binding.AView;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXTable;

public class RecentFilesPanel extends AView {

    JButton closeButton;
    JXDatePicker fromDate;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JXTable jXTable1;
    private HintTextField searchField;
    JScrollPane tableScroll;
    JXHyperlink thisMonthLink;
    JXHyperlink thisWeekLink;
    JXDatePicker toDate;
    JXHyperlink todayLink;
    JXHyperlink yesterdayLink;

    public RecentFilesPanel() {

        // initComponents must run first, because every component field is null until it creates
        // them.
        initComponents();

        tableScroll.setViewportView(jXTable1);
        // Besides resetting the viewport view, this places the table's header component in the
        // scroll pane's row header area, which sits to the left of the viewport.
        tableScroll.setRowHeaderView(jXTable1.getTableHeader());

        initLinks();
    }

    /**
     * Each link's clicked colour is set to its unclicked colour, so the links look the same after
     * they have been clicked.
     */
    private void initLinks() {
        todayLink.setClickedColor(todayLink.getUnclickedColor());
        yesterdayLink.setClickedColor(yesterdayLink.getUnclickedColor());
        thisWeekLink.setClickedColor(thisWeekLink.getUnclickedColor());
        thisMonthLink.setClickedColor(thisMonthLink.getUnclickedColor());
    }

    public JXTable getTable() {
        return jXTable1;
    }

    /**
     * Reads the field's text on each call, so the result reflects the latest typing.
     */
    public String getFilterText() {
        return searchField.getText();
    }

    public JTextField getSearchField() {
        return this.searchField;
    }

    /**
     * Creates every component and nests three GroupLayouts: jPanel2 holds the controls, jPanel1
     * stacks jPanel2 above the table scroll pane, and the panel itself holds jPanel1.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        searchField = new HintTextField();
        todayLink = new JXHyperlink();
        yesterdayLink = new JXHyperlink();
        thisWeekLink = new JXHyperlink();
        fromDate = new JXDatePicker();
        closeButton = new JButton();
        toDate = new JXDatePicker();
        jLabel1 = new JLabel();
        thisMonthLink = new JXHyperlink();
        tableScroll = new JScrollPane();
        jXTable1 = new JXTable();

        searchField.setHint("Search for recently opened files");

        // The field named todayLink carries the text Reset filter, so link field names and their
        // labels do not line up one to one.
        todayLink.setText("Reset filter");

        yesterdayLink.setText("Yesterday");

        thisWeekLink.setText("Week");

        closeButton.setText("Close");

        jLabel1.setText("to");

        thisMonthLink.setText("This month");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Two rows share the width. The search field stretches up to Short.MAX_VALUE, while the
        // Close button keeps its preferred width with a fixed 6 pixel gap after it. The second row
        // lays the links out at preferred widths, with a fixed 16 pixel gap before todayLink, then
        // fromDate, the to label and toDate. A trailing gap of at least 36 pixels absorbs any
        // extra width.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(searchField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(closeButton)
                        .addGap(6, 6, 6))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(yesterdayLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(thisWeekLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(thisMonthLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(16, 16, 16)
                        .addComponent(todayLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fromDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(toDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(36, Short.MAX_VALUE))))
        );
        // Vertically the same components form two rows, each aligned on its text baseline, with a
        // related gap between the rows and at least 15 pixels below them.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(searchField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(closeButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fromDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(yesterdayLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(todayLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(thisWeekLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(toDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1)
                    .addComponent(thisMonthLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(15, Short.MAX_VALUE))
        );

        // Both scroll bars stay visible even when the table fits.
        tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        tableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // Placeholder model of four rows of null cells under the titles Title 1 to Title 4.
        jXTable1.setModel(new DefaultTableModel(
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
        // Dragging a column edge takes width from, or gives it to, only the column to its right,
        // so the total table width stays the same.
        jXTable1.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        // The table sits in the scroll pane's viewport here, and the constructor sets it there
        // again.
        tableScroll.setViewportView(jXTable1);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // jPanel2 and the scroll pane both stretch across the full width of jPanel1.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(tableScroll)
        );
        // jPanel2 keeps its preferred height, while the scroll pane has a preferred height of 359
        // pixels and absorbs all extra height.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tableScroll, GroupLayout.DEFAULT_SIZE, 359, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The panel holds only jPanel1, which fills it in both directions with no gap below.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }

}
