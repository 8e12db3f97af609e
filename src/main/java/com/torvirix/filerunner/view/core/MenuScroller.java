/*
 * Rearranges a popup menu's own components each time it opens. A popup listener takes the items,
 * and layoutItems rebuilds the menu in this order: the fixed top items, the up arrow, a window of
 * scrollCount items starting at firstIndex, the down arrow and the fixed bottom items. The wheel
 * listener and each arrow's timer move firstIndex through scroll, which runs the layout again.
 * When the menu closes or is cancelled, the items go back in their first order and items becomes
 * null, which turns the wheel and the timers off until the next opening.
 */
package com.torvirix.filerunner.view.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Keeps a long popup menu short: only scrollCount items show at a time, between an up and a down
 * arrow item that scroll while the mouse rests on them. The first topFixedCount and the last
 * bottomFixedCount items always stay visible. The mouse wheel scrolls too.
 */
public class MenuScroller {

	/**
	 * Key of the client property that holds a menu's scroller, so setScrollerFor can find and
	 * dispose the scroller set before.
	 */
	private static final String CLIENT_KEY = MenuScroller.class.getName();

	private final JPopupMenu menu;
	private final int scrollCount;
	private final int topFixedCount;
	private final int bottomFixedCount;
	private final ArrowItem upItem;
	private final ArrowItem downItem;
	private final PopupMenuListener popupListener = new MenuPopupListener();
	private final MouseWheelListener wheelListener = this::wheelMoved;
	/**
	 * Every non-arrow component, in menu order, while a long menu is open; null while the menu is
	 * closed or short, and the wheel and the timers check this before scrolling.
	 */
	private Component[] items;
	/**
	 * Index into items of the first scrolled item; scroll keeps it between topFixedCount and
	 * items.length - bottomFixedCount - scrollCount.
	 */
	private int firstIndex;

	/**
	 * Replaces a scroller set earlier on the same menu.
	 *
	 * @param interval milliseconds between two steps while an arrow is armed
	 */
	public static void setScrollerFor(final JPopupMenu menu, final int scrollCount, final int interval,
			final int topFixedCount, final int bottomFixedCount) {
		// Disposing the old scroller first puts its items back and removes its listeners, so two
		// scrollers never rearrange one menu.
		final Object old = menu.getClientProperty(CLIENT_KEY);
		if (old instanceof MenuScroller) {
			((MenuScroller) old).dispose();
		}
		menu.putClientProperty(CLIENT_KEY, new MenuScroller(menu, scrollCount, interval, topFixedCount, bottomFixedCount));
	}

	private MenuScroller(final JPopupMenu menu, final int scrollCount, final int interval, final int topFixedCount,
			final int bottomFixedCount) {
		if (scrollCount <= 0 || interval <= 0 || topFixedCount < 0 || bottomFixedCount < 0) {
			throw new IllegalArgumentException("Counts and interval must not be negative, scroll count and interval not zero");
		}
		this.menu = menu;
		this.scrollCount = scrollCount;
		this.topFixedCount = topFixedCount;
		this.bottomFixedCount = bottomFixedCount;
		this.upItem = new ArrowItem(true, interval);
		this.downItem = new ArrowItem(false, interval);
		menu.addPopupMenuListener(popupListener);
		menu.addMouseWheelListener(wheelListener);
	}

	private void dispose() {
		restoreItems();
		menu.removePopupMenuListener(popupListener);
		menu.removeMouseWheelListener(wheelListener);
		// An armed arrow's timer would otherwise keep firing after the scroller is replaced.
		upItem.timer.stop();
		downItem.timer.stop();
	}

	private void wheelMoved(final MouseWheelEvent e) {
		if (items != null) {
			scroll(e.getWheelRotation());
			e.consume();
		}
	}

	private void scroll(final int delta) {
		final int scrollable = items.length - topFixedCount - bottomFixedCount;
		// Clamps the window to its legal range. With 20 items, topFixedCount 2, bottomFixedCount 1
		// and scrollCount 10, scrollable is 17 and newFirst stays in 2..9, so the window shows at
		// most items 9 to 18 and item 19 stays fixed.
		final int newFirst = Math.max(topFixedCount, Math.min(firstIndex + delta, topFixedCount + scrollable - scrollCount));
		// Skipping an unchanged index avoids rebuilding and repacking the menu when wheel steps
		// keep coming at either end.
		if (newFirst != firstIndex) {
			firstIndex = newFirst;
			layoutItems();
		}
	}

	/**
	 * Takes the menu's items when it opens. Menus short enough are left alone.
	 */
	private void collectItems() {
		final List<Component> current = new ArrayList<>();
		for (final Component c : menu.getComponents()) {
			// The arrows are left out so they are never taken as items if they are still in the
			// menu.
			if (c != upItem && c != downItem) {
				current.add(c);
			}
		}
		// Example: scrollCount 10 with one fixed item at each end leaves menus of up to 12 items
		// as they are.
		if (current.size() <= scrollCount + topFixedCount + bottomFixedCount) {
			items = null;
			return;
		}
		items = current.toArray(new Component[0]);
		// Each opening starts at the top of the scrolled part.
		firstIndex = topFixedCount;
		layoutItems();
	}

	private void layoutItems() {
		// The menu is rebuilt from items every time, so the shown items keep their menu order.
		menu.removeAll();
		for (int i = 0; i < topFixedCount; i++) {
			menu.add(items[i]);
		}
		menu.add(upItem);
		for (int i = firstIndex; i < firstIndex + scrollCount; i++) {
			menu.add(items[i]);
		}
		menu.add(downItem);
		for (int i = items.length - bottomFixedCount; i < items.length; i++) {
			menu.add(items[i]);
		}
		// An arrow is enabled only when there is something to scroll to in its direction;
		// disabling it fires a state change, which stops its timer in stateChanged.
		upItem.setEnabled(firstIndex > topFixedCount);
		downItem.setEnabled(firstIndex + scrollCount < items.length - bottomFixedCount);
		// pack resizes the popup to fit the rebuilt contents.
		menu.pack();
		menu.revalidate();
		menu.repaint();
	}

	/**
	 * Puts every item back, so whoever fills the menu finds it as it left it.
	 */
	private void restoreItems() {
		if (items == null) {
			return;
		}
		menu.removeAll();
		for (final Component c : items) {
			menu.add(c);
		}
		items = null;
	}

	private class MenuPopupListener implements PopupMenuListener {
		@Override
		public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
			collectItems();
		}

		@Override
		public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
			restoreItems();
		}

		@Override
		public void popupMenuCanceled(final PopupMenuEvent e) {
			restoreItems();
		}
	}

	private class ArrowItem extends JMenuItem implements ChangeListener {
		private final Timer timer;

		ArrowItem(final boolean up, final int interval) {
			setIcon(new ArrowIcon(up));
			setHorizontalAlignment(CENTER);
			// Each tick moves the window by one item; items is checked because a tick can arrive
			// after the menu has closed.
			timer = new Timer(interval, e -> {
				if (items != null) {
					scroll(up ? -1 : 1);
				}
			});
			addChangeListener(this);
		}

		@Override
		public void stateChanged(final ChangeEvent e) {
			// The timer runs only while the arrow is armed, with the mouse resting on it, and
			// enabled.
			if (isArmed() && isEnabled() && !timer.isRunning()) {
				timer.start();
			} else if ((!isArmed() || !isEnabled()) && timer.isRunning()) {
				timer.stop();
			}
		}
	}

	private static class ArrowIcon implements Icon {
		private final boolean up;

		ArrowIcon(final boolean up) {
			this.up = up;
		}

		@Override
		public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
			g.setColor(c.isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			final int w = getIconWidth();
			final int h = getIconHeight();
			final int[] xs = { x, x + w / 2, x + w };
			// The up triangle has its base on the bottom edge and its tip at the top middle; the
			// down triangle is flipped.
			final int[] ys = up ? new int[] { y + h, y, y + h } : new int[] { y, y + h, y };
			g.fillPolygon(xs, ys, 3);
		}

		@Override
		public int getIconWidth() {
			return 9;
		}

		@Override
		public int getIconHeight() {
			return 5;
		}
	}
}
