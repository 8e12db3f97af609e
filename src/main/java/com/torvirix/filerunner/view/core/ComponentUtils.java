/*
 * Moves components into and out of a JSplitPane at run time, and changes Swing key bindings. To
 * wrap, it takes the first panel's current parent, builds a split pane around both panels and
 * restores the divider from the config under a key built from the id. It then saves each later
 * divider move back and puts the split pane in the parent's center. Unwrapping reverses this for
 * the first panel only. Both methods note the keyboard focus owner before reparenting, and
 * removeKeyFromMap is the recursive helper behind removeTravelsalForComponent.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.config.ConfigHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ComponentUtils {

	/**
	 * Same as the five-argument form, with the split pane's border removed.
	 */
	public static void wrapPanelsIntoASplitPane(final Component panel1, final Component panel2, final String id, final boolean vertical) {
		wrapPanelsIntoASplitPane(panel1, panel2, id, vertical, true);
	}

	/**
	 * Requires panel1 to have a parent that accepts a BorderLayout.CENTER constraint; panel2 may
	 * sit anywhere, since the split pane takes it over.
	 */
	public static void wrapPanelsIntoASplitPane(final Component panel1, final Component panel2, final String id, final boolean vertical,
			final boolean removeSplitPaneBorder) {
		// Read before any reparenting so focus can be handed back once the hierarchy has changed.
		final Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// Read before the JSplitPane is built, because adding panel1 to the split pane removes it
		// from this parent, after which getParent would return the split pane.
		final Container parentComponent = panel1.getParent();
		if (parentComponent == null) {
			throw new IllegalArgumentException("Parent component cannot be null");
		}
		final JSplitPane jp = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, panel1, panel2);
		jp.setName("wrapped splitpane");
		jp.resetToPreferredSizes();
		jp.setPreferredSize(new Dimension(200, 300));
		jp.setResizeWeight(0.5);
		// A missing config value gives -1, which JSplitPane treats as a request to place the
		// divider by the components' preferred sizes. A stored 250 puts the divider 250 pixels
		// from the left or top. This is set before the listener is added, so restoring does not
		// trigger a save.
		jp.setDividerLocation(ConfigHandler.getConfig().getNumberConfigValue("viewConfig.mainSplitDividerLocation_" + id, -1).intValue());
		// Every divider move, drags included, writes the new location under the same id-based key
		// and starts a background save.
		jp.addPropertyChangeListener(evt -> {
			final String propertyName = evt.getPropertyName();
			if (propertyName.equals("dividerLocation")) {
				ConfigHandler.getConfig().setConfigValue("viewConfig.mainSplitDividerLocation_" + id, evt.getNewValue());
				ConfigHandler.saveInBackground();
			}
		});
		if (removeSplitPaneBorder) {
			jp.setBorder(BorderFactory.createEmptyBorder());
		}
		jp.revalidate();
		// panel1 has already left this parent, so the split pane takes its place in the center.
		parentComponent.add(jp, BorderLayout.CENTER);
		panel1.revalidate();
		panel2.revalidate();
		parentComponent.revalidate();
		parentComponent.repaint();
		// Focus is only given back when the old owner lives in the same window as panel1;
		// otherwise the mismatch is printed to stderr.
		if (cmp != null) {
			// only request focus if it's a part of the correct window group
			if (SwingUtilities.getWindowAncestor(cmp) == SwingUtilities.getWindowAncestor(panel1)) {
				cmp.requestFocusInWindow();
			} else {
				System.err.println("Component: " + cmp + " is not part of correct window hierarchy");
			}
		}
	}

	/**
	 * Puts panel1 back where its split pane was and drops the split pane, with the other panel
	 * still inside it.
	 */
	public static void unwrapPanelsFromASplitPane(final Component panel1) {
		final Container parentComponent = panel1.getParent();
		// Only a direct JSplitPane parent is accepted; anything else throws before the hierarchy
		// is touched.
		if (!(parentComponent instanceof JSplitPane)) {
			throw new IllegalArgumentException("Panel " + panel1 + " isn't wrapped in a JSplitPane");
		}
		final Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		final Container splitParent = parentComponent.getParent();
		// The split pane is removed first; adding panel1 afterwards also pulls it out of the split
		// pane.
		splitParent.remove(parentComponent);
		// A BorderLayout parent needs the CENTER constraint, matching how wrapPanelsIntoASplitPane
		// inserted the split pane.
		if (splitParent.getLayout() instanceof BorderLayout) {
			splitParent.add(panel1, BorderLayout.CENTER);
		} else {
			splitParent.add(panel1);
		}
		splitParent.revalidate();
		splitParent.repaint();
		// Unlike wrapping, focus is not requested again here; the owner is only checked and a
		// mismatch printed.
		if (cmp != null) {
			// only log if it's not part of correct window group
			if (SwingUtilities.getWindowAncestor(cmp) != SwingUtilities.getWindowAncestor(panel1)) {
				System.err.println("Component: " + cmp + " is not part of correct window hierarchy, ancestor: " + SwingUtilities.getWindowAncestor(cmp));
			}
		}
	}

	/**
	 * Sends every record of the AWT focus logger to the console. The logger and the handler must
	 * both be at ALL, since a ConsoleHandler otherwise filters out levels finer than INFO.
	 */
	public static void enableFocusLogging() {
		Logger focusLog = Logger.getLogger("java.awt.focus.Component");
		ConsoleHandler handler = new ConsoleHandler();
		focusLog.setLevel(Level.ALL);
		handler.setLevel(Level.ALL);
		focusLog.addHandler(handler);
	}

	/**
	 * Strips menu-shortcut+Tab and menu-shortcut+Shift+Tab from the focused, window and ancestor
	 * input maps of c. It also strips Alt+F1, Ctrl+F1 and Alt+F2 from the window and ancestor
	 * maps, so these keys no longer fire bindings there. The menu shortcut mask comes from the
	 * platform toolkit.
	 */
	public static void removeTravelsalForComponent(final JComponent c, final boolean traversalKeys) {
		removeKeyFromMap(c.getInputMap(), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		removeKeyFromMap(c.getInputMap(), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK));
		removeKeyFromMap(c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		removeKeyFromMap(c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW),
				KeyStroke.getKeyStroke(KeyEvent.VK_TAB, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK));
		removeKeyFromMap(c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		removeKeyFromMap(c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT),
				KeyStroke.getKeyStroke(KeyEvent.VK_TAB, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK));

		removeKeyFromMap(c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW), KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.ALT_DOWN_MASK));
		removeKeyFromMap(c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT), KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.ALT_DOWN_MASK));
		removeKeyFromMap(c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW), KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.CTRL_DOWN_MASK));
		removeKeyFromMap(c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT), KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.CTRL_DOWN_MASK));
		removeKeyFromMap(c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW), KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.ALT_DOWN_MASK));
		removeKeyFromMap(c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT), KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.ALT_DOWN_MASK));

		// With traversalKeys set, Tab and Shift+Tab stop moving focus and reach c as ordinary key
		// events; the empty sets clear both the forward and the backward keys.
		if (traversalKeys) {
			c.setFocusTraversalKeysEnabled(false);
			c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
			c.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		}
	}

	/**
	 * InputMap.remove only touches the map itself, so a binding kept in a parent would still
	 * resolve. Walking up the parent chain removes the stroke at every level and stops at the
	 * first null parent.
	 */
	public static void removeKeyFromMap(final InputMap map, final KeyStroke ks) {
		map.remove(ks);
		InputMap p = map.getParent();
		if (p != null) {
			removeKeyFromMap(p, ks);
		}
	}
}
