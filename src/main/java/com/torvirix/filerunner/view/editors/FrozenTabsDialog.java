/*
 * Builds a dialog split vertically, with the tab list above a syntax-highlighting preview and the
 * open and remove buttons under both. The widgets are created once as final fields and the getters
 * return those same instances. The dialog adds no listeners or behaviour of its own.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.tabs.TabContent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Dialog listing frozen (or removed) tabs, a read-only preview of the selected one, and buttons to
 * open or remove it. The callers fill the list and wire the buttons.
 */
public class FrozenTabsDialog extends DialogView {

	/**
	 * The model is a DefaultListModel, so getModel() can be cast to it to add and remove entries.
	 */
	private final JList<TabContent> tabList = new JList<>(new DefaultListModel<>());
	private final RSyntaxTextArea previewTextArea = new RSyntaxTextArea();
	private final JButton openTabButton = new JButton("Open tab");
	private final JButton removeTabButton = new JButton("Remove tab");

	public FrozenTabsDialog(final java.awt.Frame parent, final boolean modal) {
		super(parent, "Frozen tabs", modal);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		previewTextArea.setEditable(false);
		// Columns and rows only give the preview a small preferred size; the split pane decides
		// its real area.
		previewTextArea.setColumns(20);
		previewTextArea.setRows(5);
		final RTextScrollPane previewPane = new RTextScrollPane(previewTextArea);

		final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tabList), previewPane);
		// Gives the list the top 200 pixels of the split; the preview below gets the rest.
		split.setDividerLocation(200);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(openTabButton);
		buttons.add(removeTabButton);

		final JPanel content = new JPanel(new BorderLayout());
		content.add(split, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		// The content's preferred size sets the dialog's starting size of 750 by 500.
		content.setPreferredSize(new Dimension(750, 500));
		setContent(content, false);
	}

	public JList<TabContent> getTabList() {
		return tabList;
	}

	public RSyntaxTextArea getPreview() {
		return previewTextArea;
	}

	public JButton getOpenTabButton() {
		return openTabButton;
	}

	public JButton getRemoveTabButton() {
		return removeTabButton;
	}
}
