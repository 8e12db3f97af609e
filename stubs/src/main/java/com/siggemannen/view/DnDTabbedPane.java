// Stand-in for the outside library com.siggemannen.view: a JTabbedPane whose tabs are reordered by dragging them.
package com.siggemannen.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Dragging a tab with the left mouse button moves it, with its component, title, icon, tool tip and
 * tab component, to where it is dropped; a line marks the drop place while dragging. The moved tab
 * is selected, and the tab-move listeners hear (source, from, to) where to is the drop position
 * counted before the move (0 = before the first tab, tab count = after the last).
 */
public class DnDTabbedPane extends JTabbedPane {

	private static final long serialVersionUID = 1L;
	private static final int DRAG_THRESHOLD = 5;

	@FunctionalInterface
	public interface TabMoveListener {
		void tabMoved(DnDTabbedPane source, int from, int to);
	}

	private final List<TabMoveListener> tabMoveListeners = new CopyOnWriteArrayList<>();
	private int dragIndex = -1;
	private Point pressPoint;
	private boolean dragging;
	private int dropIndex = -1;
	private boolean moving;

	public DnDTabbedPane() {
		super();
		MouseAdapter dragHandler = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					dragIndex = indexAtLocation(e.getX(), e.getY());
					pressPoint = e.getPoint();
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragIndex < 0 || pressPoint == null) {
					return;
				}
				if (!dragging && pressPoint.distance(e.getPoint()) < DRAG_THRESHOLD) {
					return;
				}
				dragging = true;
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				dropIndex = dropIndexAt(e.getPoint());
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				boolean wasDragging = dragging;
				int from = dragIndex;
				int to = dragging ? dropIndexAt(e.getPoint()) : -1;
				dragging = false;
				dragIndex = -1;
				dropIndex = -1;
				pressPoint = null;
				setCursor(Cursor.getDefaultCursor());
				if (wasDragging) {
					repaint();
					if (to >= 0 && from >= 0 && from < getTabCount()) {
						moveTab(from, to);
					}
				}
			}
		};
		addMouseListener(dragHandler);
		addMouseMotionListener(dragHandler);
	}

	public void addTabMoveListener(TabMoveListener listener) {
		tabMoveListeners.add(listener);
	}

	/**
	 * The insertion position for a drop at p, or -1 when p is not over the tab row.
	 */
	private int dropIndexAt(Point p) {
		boolean horizontal = getTabPlacement() == TOP || getTabPlacement() == BOTTOM;
		int index = indexAtLocation(p.x, p.y);
		if (index >= 0) {
			Rectangle r = getBoundsAt(index);
			boolean before = horizontal ? p.x < r.getCenterX() : p.y < r.getCenterY();
			return before ? index : index + 1;
		}
		int count = getTabCount();
		if (count == 0) {
			return -1;
		}
		Rectangle last = getBoundsAt(count - 1);
		if (last == null) {
			return -1;
		}
		if (horizontal ? p.y >= last.y && p.y < last.y + last.height && p.x >= last.x + last.width
				: p.x >= last.x && p.x < last.x + last.width && p.y >= last.y + last.height) {
			return count;
		}
		return -1;
	}

	private void moveTab(int from, int to) {
		if (to == from || to == from + 1) {
			return;
		}
		int target = to > from ? to - 1 : to;
		Component component = getComponentAt(from);
		String title = getTitleAt(from);
		Icon icon = getIconAt(from);
		Icon disabledIcon = getDisabledIconAt(from);
		String tip = getToolTipTextAt(from);
		Component tabComponent = getTabComponentAt(from);
		boolean enabled = isEnabledAt(from);
		// Listeners of the pane hear one change, after the move, not the steps in between.
		moving = true;
		try {
			removeTabAt(from);
			insertTab(title, icon, component, tip, target);
			setDisabledIconAt(target, disabledIcon);
			setEnabledAt(target, enabled);
			if (tabComponent != null) {
				setTabComponentAt(target, tabComponent);
			}
			setSelectedIndex(target);
		} finally {
			moving = false;
		}
		for (int i = 0; i < getTabCount(); i++) {
			Component c = getComponentAt(i);
			if (c != null) {
				c.setVisible(i == target);
			}
		}
		for (TabMoveListener l : tabMoveListeners) {
			l.tabMoved(this, from, to);
		}
		fireStateChanged();
		revalidate();
		repaint();
	}

	@Override
	protected void fireStateChanged() {
		if (!moving) {
			super.fireStateChanged();
		}
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (!dragging || dropIndex < 0 || getTabCount() == 0) {
			return;
		}
		boolean horizontal = getTabPlacement() == TOP || getTabPlacement() == BOTTOM;
		boolean after = dropIndex >= getTabCount();
		Rectangle r = getBoundsAt(after ? getTabCount() - 1 : dropIndex);
		if (r == null) {
			return;
		}
		g.setColor(Color.BLUE);
		if (horizontal) {
			int x = after ? r.x + r.width - 2 : r.x;
			g.fillRect(Math.max(0, x - 1), r.y, 3, r.height);
		} else {
			int y = after ? r.y + r.height - 2 : r.y;
			g.fillRect(r.x, Math.max(0, y - 1), r.width, 3);
		}
	}
}
