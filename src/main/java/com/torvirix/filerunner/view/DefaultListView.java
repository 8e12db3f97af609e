/*
 * Builds a dialog with a search field above a vertical split of an item list and a
 * syntax-highlighted detail pane. A bottom row holds a busy indicator and Open and Close buttons.
 * The dialog wires only Close itself; other code reaches the list, search field, detail area, Open
 * button and busy label through getters and attaches its own behaviour. The constructor lays out
 * the components and packs, then puts back the earlier size when isSizeSetFromSettings reports
 * one.
 */
package com.torvirix.filerunner.view;

import com.torvirix.filerunner.view.core.HintTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.LayoutStyle;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXList;

public class DefaultListView extends JMemoryDialog {
    JXBusyLabel busyLabel;
    JButton closeButton;
    RSyntaxTextArea itemDetail;
    JXList itemList;
    JPanel jPanel1;
    JPanel jPanel2;
    JPanel jPanel3;
    JSplitPane jSplitPane1;
    JScrollPane listScrollPane;
    JButton openButton;
    RTextScrollPane rTextScrollPane1;
    HintTextField searchField;

	/**
	 * The size is captured before initComponents and pack because pack resets it to the preferred
	 * size. When the superclass reports a size from settings, that size is put back afterwards.
	 */
	public DefaultListView(Frame parent, boolean modal, final String title, final String tag) {
		super(parent, title, modal, tag);
		final Dimension size = getSize();
        initComponents();
        // Starts hidden; only getBusyLabel lets other code show it.
        busyLabel.setVisible(false);
        // Close calls doClose(1); Open gets no listener here.
        closeButton.addActionListener(l -> doClose(1));
        pack();
        if(isSizeSetFromSettings()) {
        	setSize(size);
        }
        centerOnCorrectScreen(parent);
    }

	public JXList getItemList() {
		return itemList;
	}

	public HintTextField getSearchField() {
		return searchField;
	}

	public RSyntaxTextArea getItemDetail() {
		return itemDetail;
	}

	public JButton getOpenButton() {
		return openButton;
	}

	public JXBusyLabel getBusyLabel() {
		return busyLabel;
	}

	/**
	 * Hides or shows the detail pane, including its scroll pane.
	 */
	public void setTextVisible(final boolean visible) {
	    rTextScrollPane1.setVisible(visible);
    }

    public JScrollPane getListScrollPane() {
        return listScrollPane;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        jPanel1 = new JPanel();
        searchField = new HintTextField();
        jSplitPane1 = new JSplitPane();
        listScrollPane = new JScrollPane();
        itemList = new JXList();
        rTextScrollPane1 = new RTextScrollPane();
        itemDetail = new RSyntaxTextArea();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        openButton = new JButton();
        closeButton = new JButton();
        busyLabel = new JXBusyLabel();

        // Closing the window disposes the dialog rather than just hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanel1.setLayout(new BorderLayout());
        jPanel1.add(searchField, BorderLayout.PAGE_START);

        // The divider starts 250 pixels from the top, and a resize weight of 0.5 gives each half
        // an equal share of extra height.
        jSplitPane1.setDividerLocation(250);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setResizeWeight(0.5);
        listScrollPane.setViewportView(itemList);

        jSplitPane1.setTopComponent(listScrollPane);

        itemDetail.setColumns(20);
        itemDetail.setRows(5);
        rTextScrollPane1.setViewportView(itemDetail);

        // In a vertical split the right component sits at the bottom, below the list.
        jSplitPane1.setRightComponent(rTextScrollPane1);

        jPanel1.add(jSplitPane1, BorderLayout.CENTER);

        openButton.setText("Open");

        closeButton.setText("Close");

        // The gap between the busy label and the buttons prefers 230 pixels but can grow without
        // bound, which pushes Open and Close to the right edge.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(busyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 230, Short.MAX_VALUE)
                .addComponent(openButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeButton)
                .addContainerGap())
        );
        // There is no space above the row and 5 pixels below it, and the two buttons share a text
        // baseline.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(busyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(openButton)
                        .addComponent(closeButton)))
                .addGap(5, 5, 5))
        );

        // jPanel2 only wraps jPanel3, stretching it across the full width at its preferred height.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        jPanel1.add(jPanel2, BorderLayout.PAGE_END);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        // The constructor packs again after this, before any saved size is restored.
        pack();
    }
}
