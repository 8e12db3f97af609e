/*
 * Dialog for switching the active tab, with a list of tabs over a read-only syntax preview in a
 * vertical split. getTabList and getPreview hand the list and the preview to the caller. The
 * dialog itself only builds the layout, sets its title and centres on the parent's screen.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.view.core.DialogView;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jdesktop.swingx.JXList;

public class TabsDialog extends DialogView
{
	private JScrollPane jScrollPane1;
	private JSplitPane jSplitPane1;
	RSyntaxTextArea previewTextArea;
	private RTextScrollPane rTextScrollPane1;
	private JXList tabList;

	public TabsDialog(java.awt.Frame parent, boolean modal)
	{
		super(parent, modal);

		initComponents();
		setTitle("Switch active tab");
		// Packed again after the title is set, so the size is final before centring on the
		// parent's screen.
		pack();
		centerOnCorrectScreen(parent);
	}

	public JXList getTabList() {
		return tabList;
	}

	public RSyntaxTextArea getPreview()
	{
		return previewTextArea;
	}



	@SuppressWarnings("unchecked") 
	private void initComponents() {

		jSplitPane1 = new javax.swing.JSplitPane();
		jScrollPane1 = new javax.swing.JScrollPane();
		tabList = new org.jdesktop.swingx.JXList();
		rTextScrollPane1 = new org.fife.ui.rtextarea.RTextScrollPane();
		previewTextArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setIconImage(null);

		jSplitPane1.setDividerLocation(200);
		jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		// The split never shrinks below 100x200, which leaves room for both panes.
		jSplitPane1.setMinimumSize(new java.awt.Dimension(100, 200));

		// The list starts with a model of five fixed strings; getTabList lets a caller set its
		// own.
		tabList.setModel(new javax.swing.AbstractListModel() {
			String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
			public int getSize() { return strings.length; }
			public Object getElementAt(int i) { return strings[i]; }
		});
		jScrollPane1.setViewportView(tabList);

		jSplitPane1.setLeftComponent(jScrollPane1);

		// Read-only, so the preview only displays text.
		previewTextArea.setEditable(false);
		previewTextArea.setColumns(20);
		previewTextArea.setRows(5);
		rTextScrollPane1.setViewportView(previewTextArea);

		jSplitPane1.setRightComponent(rTextScrollPane1);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The split's preferred size is 749 wide by 503 high, which the pack calls use to size the
		// dialog.
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 749, Short.MAX_VALUE)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 503, Short.MAX_VALUE)
				);

		pack();
	}
}
