package com.torvirix.filerunner.view.core;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;

/**
 * Lets the mouse wheel scroll the outer scroll pane (the layer's view) while the pointer is over
 * a scroll pane nested in it, such as a query plan graph. The nested pane keeps the wheel only
 * while it can still scroll vertically in the wheel's direction, and for Shift+wheel (sideways).
 * Otherwise the nested pane would scroll sideways, or not at all, and the page under it would
 * stay put.
 */
public class WheelScrollLayerUI extends LayerUI<JComponent> {

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		((JLayer<?>) c).setLayerEventMask(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}

	@Override
	public void uninstallUI(JComponent c) {
		((JLayer<?>) c).setLayerEventMask(0);
		super.uninstallUI(c);
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e, JLayer<? extends JComponent> l) {
		if (!(l.getView() instanceof JScrollPane) || e.getWheelRotation() == 0) {
			return;
		}
		JScrollPane outer = (JScrollPane) l.getView();
		JScrollPane inner = innermostScrollPane(e.getComponent(), outer);
		if (inner == null) {
			// The event is the outer pane's own, or one this layer passed on.
			return;
		}
		// This runs before the nested pane handles the event, and the pane scrolls whenever its
		// wheel scrolling is on, consumed or not; so it is switched per event.
		boolean keep = e.isShiftDown() || canScroll(inner.getVerticalScrollBar(), e.getWheelRotation());
		inner.setWheelScrollingEnabled(keep);
		if (keep) {
			return;
		}
		e.consume();
		Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), outer);
		outer.dispatchEvent(new MouseWheelEvent(outer, e.getID(), e.getWhen(), e.getModifiersEx(), p.x, p.y,
				e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getScrollType(),
				e.getScrollAmount(), e.getWheelRotation(), e.getPreciseWheelRotation()));
	}

	/**
	 * The scroll pane nearest to the component, itself included, below the outer pane; null when
	 * there is none.
	 */
	private static JScrollPane innermostScrollPane(Component c, JScrollPane outer) {
		for (Component x = c; x != null && x != outer; x = x.getParent()) {
			if (x instanceof JScrollPane) {
				return (JScrollPane) x;
			}
		}
		return null;
	}

	private static boolean canScroll(JScrollBar bar, int direction) {
		if (bar == null || !bar.isVisible()) {
			return false;
		}
		if (direction < 0) {
			return bar.getValue() > bar.getMinimum();
		}
		return bar.getValue() + bar.getVisibleAmount() < bar.getMaximum();
	}
}
