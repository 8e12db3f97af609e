/*
 * Keeps a check state per TreePath in a map built from the model, and draws it through its own
 * renderer. The map holds an entry for each path found when the model is set or a subtree is
 * added; a path not in the map can't be toggled and draws unchecked. A toggle or setCheckStatus
 * first sets the whole subtree below the path, then walks up with updatePredecessors, recomputing
 * each ancestor from its direct children. Only toggle, reached through a mouse press on the box
 * area or space on the selection, notifies listeners.
 */
package com.torvirix.filerunner.view.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree with a check box in front of every node. Checking a node checks its whole subtree; a parent
 * counts as checked when all its children are, and its label turns bold when only some are.
 * Listeners hear about checks made by the user (mouse on the box, or space); checks set from code
 * are silent.
 */
public class JCheckBoxTree extends JTree {

	public interface CheckChangeEventListener extends EventListener {
		void checkStateChanged(CheckChangeEvent event);
	}

	/**
	 * The source is the TreePath the user toggled.
	 */
	public static class CheckChangeEvent extends EventObject {
		public CheckChangeEvent(final Object source) {
			super(source);
		}
	}

	/**
	 * selected is the check mark; for a parent, someChildrenSelected holds when any descendant is
	 * checked, while leaves keep it false.
	 */
	private static class CheckedNode {
		boolean selected;
		boolean someChildrenSelected;
	}

	/**
	 * Keyed by TreePath, whose equality compares the path's components, so a path rebuilt from the
	 * same nodes finds the same entry.
	 */
	private Map<TreePath, CheckedNode> checkingState = new HashMap<>();
	private LabelProvider<Object> labelProvider;
	private final CheckBoxCellRenderer checkRenderer = new CheckBoxCellRenderer();

	public JCheckBoxTree() {
		// A null model leaves the check state empty until setModel is called with a real one.
		super((TreeModel) null);
		resetCheckingState();
		setCellRenderer(checkRenderer);
		// Expanding takes a double click, so a single click on a node's box checks it without also
		// expanding or collapsing it.
		setToggleClickCount(2);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				final int row = getRowForLocation(e.getX(), e.getY());
				if (row < 0) {
					return;
				}
				final Rectangle bounds = getRowBounds(row);
				// Only a press within the check box's width from the row's left edge toggles; a
				// press on the label just selects the row. Example: with a 20 pixel box and a row
				// starting at x 40, presses from x 40 to 60 toggle.
				if (e.getX() > bounds.x + checkRenderer.checkBox.getPreferredSize().width) {
					return;
				}
				toggle(getPathForRow(row));
			}
		});
		// Space toggles the path getSelectionPath returns, the first one when several nodes are
		// selected.
		getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggleCheck");
		getActionMap().put("toggleCheck", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final TreePath path = getSelectionPath();
				if (path != null) {
					toggle(path);
				}
			}
		});
	}

	public void addCheckChangeEventListener(final CheckChangeEventListener listener) {
		listenerList.add(CheckChangeEventListener.class, listener);
	}

	public void removeCheckChangeEventListener(final CheckChangeEventListener listener) {
		listenerList.remove(CheckChangeEventListener.class, listener);
	}

	/**
	 * Labels the nodes through the provider, which gets the node's user object.
	 */
	@SuppressWarnings("unchecked")
	public void setTreeRenderer(final LabelProvider<?> provider) {
		this.labelProvider = (LabelProvider<Object>) provider;
		repaint();
	}

	@Override
	public void setModel(final TreeModel newModel) {
		super.setModel(newModel);
		// called by the JTree constructor before the fields are set
		if (checkingState != null) {
			// A new model drops every check, since paths of the old model wouldn't match its
			// nodes.
			resetCheckingState();
		}
	}

	/**
	 * Checked nodes in tree order, parents before their children.
	 */
	public TreePath[] getCheckedPaths() {
		final List<TreePath> result = new ArrayList<>();
		final TreeModel model = getModel();
		if (model != null && model.getRoot() != null) {
			collectChecked(model, new TreePath(model.getRoot()), result);
		}
		return result.toArray(new TreePath[0]);
	}

	/**
	 * Checks or unchecks the given paths with their subtrees. Paths not in the tree are skipped.
	 */
	public void setCheckStatus(final List<TreePath> paths, final boolean checked) {
		for (final TreePath path : paths) {
			// No listener is told; each path updates its ancestors before the next one is set, so
			// later paths see the earlier changes.
			if (path != null && checkingState.containsKey(path)) {
				checkSubTree(path, checked);
				updatePredecessors(path);
			}
		}
		repaint();
	}

	/**
	 * Unchecks every node without telling the listeners.
	 */
	public void quickResetAllChecks() {
		// Clears the flags in place and keeps the tracked paths, so no walk over the model is
		// needed.
		for (final CheckedNode node : checkingState.values()) {
			node.selected = false;
			node.someChildrenSelected = false;
		}
		repaint();
	}

	public void expandAll() {
		for (int i = 0; i < getRowCount(); i++) {
			expandRow(i);
		}
	}

	/**
	 * Starts tracking a node that was inserted into the model after it was set, with its subtree.
	 */
	public void addSubtreeToCheckingStateTracking(final DefaultMutableTreeNode node) {
		final TreePath path = new TreePath(node.getPath());
		// Existing entries keep their state; the new nodes start unchecked and the ancestors are
		// recomputed, so a checked parent becomes unchecked once an unchecked child joins it.
		addSubtree(getModel(), path);
		updatePredecessors(path);
		repaint();
	}

	private void toggle(final TreePath path) {
		final CheckedNode node = checkingState.get(path);
		if (node == null) {
			return;
		}
		// Flips by the node's own mark, so a partly checked parent, being unchecked, becomes fully
		// checked together with its subtree.
		checkSubTree(path, !node.selected);
		updatePredecessors(path);
		repaint();
		// Listeners run after the state change and repaint, so they read the new checks; the event
		// carries only the toggled path, not the descendants it changed.
		final CheckChangeEvent event = new CheckChangeEvent(path);
		for (final CheckChangeEventListener l : listenerList.getListeners(CheckChangeEventListener.class)) {
			l.checkStateChanged(event);
		}
	}

	private void resetCheckingState() {
		checkingState = new HashMap<>();
		final TreeModel model = getModel();
		if (model != null && model.getRoot() != null) {
			addSubtree(model, new TreePath(model.getRoot()));
		}
	}

	private void addSubtree(final TreeModel model, final TreePath path) {
		// putIfAbsent keeps the state of paths that are already tracked when a subtree is added
		// again.
		checkingState.putIfAbsent(path, new CheckedNode());
		final Object node = path.getLastPathComponent();
		for (int i = 0; i < model.getChildCount(node); i++) {
			addSubtree(model, path.pathByAddingChild(model.getChild(node, i)));
		}
	}

	private void collectChecked(final TreeModel model, final TreePath path, final List<TreePath> result) {
		final CheckedNode state = checkingState.get(path);
		// Walks on below unchecked nodes too, since a child can be checked while its parent isn't.
		if (state != null && state.selected) {
			result.add(path);
		}
		final Object node = path.getLastPathComponent();
		for (int i = 0; i < model.getChildCount(node); i++) {
			collectChecked(model, path.pathByAddingChild(model.getChild(node, i)), result);
		}
	}

	private void checkSubTree(final TreePath path, final boolean checked) {
		final CheckedNode state = checkingState.get(path);
		if (state == null) {
			return;
		}
		state.selected = checked;
		final TreeModel model = getModel();
		final Object node = path.getLastPathComponent();
		final int count = model.getChildCount(node);
		// A checked parent is marked as having checked children; a leaf never is, and unchecking
		// clears the mark in the whole subtree.
		state.someChildrenSelected = checked && count > 0;
		for (int i = 0; i < count; i++) {
			checkSubTree(path.pathByAddingChild(model.getChild(node, i)), checked);
		}
	}

	/**
	 * A parent is checked when all its children are, and marked when any descendant is.
	 */
	private void updatePredecessors(final TreePath path) {
		final TreeModel model = getModel();
		TreePath parent = path.getParentPath();
		while (parent != null) {
			final CheckedNode parentState = checkingState.get(parent);
			// Stops at the first untracked ancestor, leaving those above it as they were.
			if (parentState == null) {
				return;
			}
			final Object node = parent.getLastPathComponent();
			final int count = model.getChildCount(node);
			// Example: a parent whose children are A checked and B unchecked gets selected false
			// and someChildrenSelected true, so it draws bold with an empty box; once B is checked
			// too, selected becomes true.
			boolean all = count > 0;
			boolean some = false;
			for (int i = 0; i < count; i++) {
				// A child missing from the map counts as unchecked and adds nothing to some.
				final CheckedNode child = checkingState.get(parent.pathByAddingChild(model.getChild(node, i)));
				if (child == null || !child.selected) {
					all = false;
				}
				if (child != null && (child.selected || child.someChildrenSelected)) {
					some = true;
				}
			}
			parentState.selected = all;
			parentState.someChildrenSelected = some;
			parent = parent.getParentPath();
		}
	}

	private class CheckBoxCellRenderer extends JPanel implements TreeCellRenderer {

		private final JCheckBox checkBox = new JCheckBox();
		private final DefaultTreeCellRenderer labelRenderer = new DefaultTreeCellRenderer();

		CheckBoxCellRenderer() {
			super(new BorderLayout());
			setOpaque(false);
			checkBox.setOpaque(false);
			add(checkBox, BorderLayout.WEST);
			add(labelRenderer, BorderLayout.CENTER);
		}

		@Override
		public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
				final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
			// The provider gets the user object of a DefaultMutableTreeNode and the value itself
			// otherwise; without a provider, String.valueOf labels the node.
			final Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
			final String text = labelProvider != null ? labelProvider.getLabel(userObject) : String.valueOf(userObject);
			labelRenderer.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);

			// The state is looked up by the row's path; when the row is negative or gives no path,
			// the path is rebuilt from a DefaultMutableTreeNode, and otherwise the box shows
			// unchecked.
			TreePath path = row >= 0 ? tree.getPathForRow(row) : null;
			if (path == null && value instanceof DefaultMutableTreeNode) {
				path = new TreePath(((DefaultMutableTreeNode) value).getPath());
			}
			final CheckedNode state = path == null ? null : checkingState.get(path);
			checkBox.setSelected(state != null && state.selected);
			final boolean partly = state != null && !state.selected && state.someChildrenSelected;
			// Bold marks a node that is unchecked but has a checked descendant; the font is set on
			// every call because one renderer draws all rows.
			labelRenderer.setFont(tree.getFont().deriveFont(partly ? Font.BOLD : Font.PLAIN));
			return this;
		}
	}
}
