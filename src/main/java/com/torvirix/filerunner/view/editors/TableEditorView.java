/*
 * Panel for the table editor window: a toolbar with a refresh button sits above a vertical split,
 * with a SQL syntax area on top and the result table below. The caller loads SQL with setSQL and
 * reads it back with getSQLToRun when running. It wires the button it gets from getRefreshButton
 * and places each new table with addTable.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import org.fife.ui.rtextarea.RTextScrollPane;

public class TableEditorView extends JPanel {

	JSplitPane jSplitPane1;
	JToolBar jToolBar1;
	RSQLSyntaxTextArea rSQLSyntaxTextArea1;
	RTextScrollPane rTextScrollPane2;
	JButton refreshButton;
	JScrollPane scrollPane;

	public TableEditorView() {
		initComponents();
		// Runs after initComponents, because the text area it configures is created there.
		TextPaneUtil.configureSyntaxTextArea(rSQLSyntaxTextArea1);
	}

	public JButton getRefreshButton() {
		return refreshButton;
	}

	/**
	 * Replaces any earlier table in the bottom pane, so each refresh shows only the newest result;
	 * invalidate marks the pane for layout again.
	 */
	public void addTable(VTable vt) {
		scrollPane.setViewportView(vt);
		scrollPane.invalidate();

	}

	public void setSQL(String sql) {
		rSQLSyntaxTextArea1.setText(sql);
	}

	/**
	 * Returns the whole editor text, not a selection.
	 */
	public String getSQLToRun() {
		return rSQLSyntaxTextArea1.getText();
	}

	private void initComponents() {

		jToolBar1 = new javax.swing.JToolBar();
		refreshButton = new javax.swing.JButton();
		jSplitPane1 = new javax.swing.JSplitPane();
		rTextScrollPane2 = new org.fife.ui.rtextarea.RTextScrollPane();
		rSQLSyntaxTextArea1 = new com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea();
		scrollPane = new javax.swing.JScrollPane();

		jToolBar1.setRollover(true);

		refreshButton.setIcon(IconUtils.getSmallIcon("refresh.png"));
		refreshButton.setText("Refresh from query");
		// Not focusable, so clicking it leaves keyboard focus where it was, such as in the SQL
		// editor.
		refreshButton.setFocusable(false);
		refreshButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		refreshButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jToolBar1.add(refreshButton);

		// The SQL area starts 160 pixels tall, and the table gets the rest.
		jSplitPane1.setDividerLocation(160);
		jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

		rSQLSyntaxTextArea1.setColumns(20);
		rSQLSyntaxTextArea1.setRows(5);
		rTextScrollPane2.setViewportView(rSQLSyntaxTextArea1);

		jSplitPane1.setTopComponent(rTextScrollPane2);
		// In a vertical split the right component is the bottom pane.
		jSplitPane1.setRightComponent(scrollPane);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
				);
		// The toolbar is fixed at 25 pixels high, while the split prefers 275 and takes all spare
		// height.
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(0, 0, 0)
						.addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE))
				);
	}

}
