package com.torvirix.filerunner.action;

import com.torvirix.filerunner.view.IconUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ActionUtils {
	public static Action createAction(String text,final Runnable action) {
		return createAction(text, null, false, action, null);
	}
	public static Action createAction(String text,String icon, boolean smallIcon,final Runnable action) {
		return createAction(text, icon, smallIcon, action, null);
	}
	/**
	 * A null icon name gives an action without an icon, and smallIcons picks
	 * IconUtils.getSmallIcon over getIcon. A null action makes a click do nothing, and strokes may
	 * be null.
	 */
	public static Action createAction(String text,String icon,boolean smallIcons,
			final Runnable action, KeyStroke strokes) {
		Action buttonAction = new AbstractAction(text, icon == null ? null
				: smallIcons ? IconUtils.getSmallIcon(icon) : IconUtils
						.getIcon(icon)) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (action!=null)
					action.run();
			}
		};
		buttonAction.putValue(Action.ACCELERATOR_KEY, strokes);
		return buttonAction;
	}

	/**
	 * Creates a new JMenuItem
	 * 
	 * @param action
	 *            The menu text
	 * @param icon
	 *            The action's icon
	 * @param listener
	 *            The listener
	 * @return A new jmenuitem
	 */
	public static JMenuItem createMenuAction(final String action, Icon icon,
			final ActionListener listener) {
		// listener is only dereferenced when the item is clicked, so a null one fails then, not
		// here.
		return new JMenuItem(new AbstractAction(action, icon) {
			public void actionPerformed(ActionEvent e) {
				listener.actionPerformed(e);
			}
		});
	}

	/**
	 * Creates a new JCheckBoxMenuItem
	 * 
	 * @param action
	 *            The menu text
	 * @param icon
	 *            The action's icon
	 * @param listener
	 *            The listener
	 * @param state
	 *            The default selection state.
	 * @return A new checkbox menu item
	 */
	public static JCheckBoxMenuItem createMenuAction(final String action,
			Icon icon, final ActionListener listener, boolean state) {
		JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(new AbstractAction(
				action, icon) {
			public void actionPerformed(ActionEvent e) {
				listener.actionPerformed(e);
			}
		});
		// Set after construction; on a checkbox item this fires item events but does not perform
		// the action.
		menuItem.setSelected(state);
		return menuItem;
	}
}
