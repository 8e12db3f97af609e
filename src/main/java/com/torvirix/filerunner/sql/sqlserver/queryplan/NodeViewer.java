/*
 * Shows one query plan node's properties in a non-modal dialog as a two-column tree table of name
 * and value. display accepts a Node, or a Tuple whose first element is a Node, and builds a
 * NodeNode root for it. addRecords then fills the tree recursively, adding an AttributeNode row
 * for each attribute before a NodeNode row for each child. At the top level the children come from
 * the node's transient list and below that from its ordinary child list, so a copy made by
 * copyWithAttributes shows its source's children.
 */
package com.torvirix.filerunner.sql.sqlserver.queryplan;

import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.core.OKCancelPanel;
import com.torvirix.filerunner.view.core.VTreeTable;
import com.siggemannen.core.Tuple;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

/**
 * The viewer for a specific node.
 */
public class NodeViewer {

	private static final List<String> COLUMNS = Arrays.asList("Node", "Value");

	/**
	 * Display the properties of a node in a dialog.
	 */
	@SuppressWarnings("unchecked")
	public void display(final Object cellNode) {
		// Unwrap node.
		Node n = null;
		// An argument that is neither a Node nor a Tuple leaves n null, and the method returns
		// without opening a dialog.
		if (cellNode instanceof Node) {
			n = (Node) cellNode;
		}

		if (cellNode instanceof Tuple) {
			// Generic types are erased, so a Tuple whose first element is not a Node fails with a
			// ClassCastException only at the assignment below.
			final Tuple<Node, QueryPlanBuilder.NodeItem> nodeTuple = (Tuple<Node, QueryPlanBuilder.NodeItem>) cellNode;
			n = nodeTuple.first();
		}

		// Return if we have no node.
		if (n == null) {
			return;
		}

		// This dialog is non-modal.
		final JMemoryDialog mj = new JMemoryDialog(null, n.getName() + " - " + StringUtils.isBlank(getNodeValue(n), "") + " properties", false, "nodeviewer");
		// The 640 by 480 default applies only when the dialog did not restore a size from
		// settings.
		if (!mj.isSizeSetFromSettings()) {
			mj.setSize(640, 480);
			mj.setPreferredSize(new Dimension(640, 480));
		}

		// The JPanel to attach to OKButtons
		final NodePropertyView nv = new NodePropertyView();

		// Dialog stuff.
		final OKCancelPanel buttons = mj.setContent(nv, true);
		// The dialog only displays properties, so just the OK button is left visible.
		buttons.getCancelButton().setVisible(false);
		mj.centerOnCorrectScreen(null);

		// The tree table of the panel.
		final VTreeTable vt = nv.nodeTable;

		// Hide the root.
		vt.setRootVisible(false);

		// Set line colour and visibility
		vt.setGridColor(new Color(223, 220, 214));
		vt.setShowGrid(true, true);

		final NodeNode root = new NodeNode(n, true);

		final DefaultTreeTableModel model = new DefaultTreeTableModel(root, NodeViewer.COLUMNS);

		// The root row is hidden, so the root's attributes and children become the visible
		// top-level rows.
		addRecords(root, n, null, true);
		vt.setTreeTableModel(model);

		final DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
				final JLabel cx = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				// NodeNode rows keep the default font and only the one flagged as root is bolded.
				// Any other row, such as an AttributeNode, is set to plain.
				if (value instanceof NodeNode) {
					if (((NodeNode) value).isThisRoot()) {
						cx.setFont(getFont().deriveFont(Font.BOLD));
					}
				} else {
					// Attribute
					cx.setFont(cx.getFont().deriveFont(Font.PLAIN));
				}
				return cx;
			}
		};

		/*
		 * Remove icons.
		 */
		vt.setTreeCellRenderer(cellRenderer);
		// Clearing all three icons leaves leaves and collapsed or expanded branches showing text
		// only.
		cellRenderer.setLeafIcon(null);
		cellRenderer.setClosedIcon(null);
		cellRenderer.setOpenIcon(null);

		// We are done.
		mj.setVisible(true);
	}

	/**
	 * Recursively add tree-table records.
	 */
	private void addRecords(final NodeNode root, final Node n, final DefaultMutableTreeTableNode theRealRoot, final boolean isRoot) {
		for (final Attribute a : n.getAttributes()) {
			root.add(new AttributeNode(a));
		}

		// A node made by copyWithAttributes holds its children only in the transient list, so
		// reading its ordinary list here would show no child rows. Deeper levels walk the ordinary
		// children.
		for (final Node sub : isRoot ? n.getTransientNodes() : n.getNodes()) {
			// Create a new node.
			final NodeNode child = new NodeNode(sub);
			root.add(child);
			// Recursion follows the full depth of the node tree, and each level lists its
			// attributes before its child nodes.
			addRecords(child, sub, theRealRoot, false);
		}
	}

	private class AttributeNode extends AbstractMutableTreeTableNode {
		private Attribute attribute;

		public AttributeNode(final Attribute attribute) {
			this.attribute = attribute;
		}

		@Override
		public Object getValueAt(final int column) {
			switch (column) {
			case 0:
				return this.attribute.getName();
			case 1:
				return this.attribute.getValue();
			default:
				return null;
			}
		}

		@Override
		public int getColumnCount() {
			// Both row types report the same two columns as the model.
			return COLUMNS.size();
		}

		@Override
		public String toString() {
			return this.attribute.getName();
		}
	}

	private class NodeNode extends AbstractMutableTreeTableNode {
		private Node value;
		private boolean root;

		public NodeNode(final Node value) {
			this(value, false);
		}

		public NodeNode(final Node value, final boolean root) {
			this.value = value;
			this.root = root;
		}

		public boolean isThisRoot() {
			return this.root;
		}

		@Override
		public Object getValueAt(final int column) {
			switch (column) {
			case 0:
				// Column 0 returns the row object itself, whose toString supplies the node name
				// shown in the tree column.
				return this;
			case 1:
				return getNodeValue(this.value);
			default:
				return null;
			}
		}

		@Override
		public String toString() {
			return this.value.getName();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.size();
		}
	}

	/**
	 * Grab Node value, falling back to the LogicalOp attribute.
	 */
	String getNodeValue(final Node value) {
		// Example: a node with a null value and LogicalOp "Inner Join" shows "Inner Join". If
		// neither is set, the result is null.
		return value.getValue() != null ? value.getValue() : value.getAttributeValue("LogicalOp");
	}
}
