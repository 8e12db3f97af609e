/*
 * Lets a text field drive a list. Arrow and page keys typed in the field move the list's
 * selection. Releasing key code 10 in the field, or a left double-click on a list entry, runs the
 * same callback.
 */
package com.torvirix.filerunner.view.core;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class JListUtils {
	/**
	 * jt keeps focus while the list reacts; onEnter runs on the event thread from either listener.
	 */
	public static void bindArrowsToFilter(final JTextComponent jt, final JComponent list, final Runnable onEnter) {

		jt.addKeyListener(new KeyAdapter() {

			// Set only while the last key pressed in the field was key code 10, so a release
			// arriving without a matching press in this field does nothing.
			private boolean	enterArmed		= false;
			// Counts releases of other keys while armed; the third such release disarms.
			private int		countMisHit	= 0;

			@Override
			public void keyReleased(final KeyEvent e) {
				if (!enterArmed)
					return;
				// Pressing 10 arms the listener, and releasing 10 then runs onEnter and resets it.
				// If other keys are released instead, countMisHit goes 0, 1, 2, and the third
				// release disarms without running onEnter.
				if (e.getKeyCode() == 10 || countMisHit++ >= 2) {
					enterArmed = false;
					countMisHit = 0;
					if (e.getKeyCode() == 10) {
						onEnter.run();
					}
				}
			}

			@Override
			public void keyPressed(final KeyEvent e) {
				// Pressing any other key disarms and clears the miss count.
				enterArmed = e.getKeyCode() == 10;
				if (!enterArmed)
					countMisHit = 0;
				// Key codes 38, 40, 33 and 34 invoke the list's own Up, Down, Page Up and Page
				// Down bindings, so the list moves as if it had focus.
				if (e.getKeyCode() == 38) {
					list.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)).actionPerformed(new ActionEvent(list, 0, "selectPreviousRow"));
				} else if (e.getKeyCode() == 40) {
					list.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0)).actionPerformed(new ActionEvent(list, 0, "selectNextRow"));
				} else if (e.getKeyCode() == 33) {
					list.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0)).actionPerformed(new ActionEvent(list, 0, "scrollUp"));
				} else if (e.getKeyCode() == 34) {
					list.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0)).actionPerformed(new ActionEvent(list, 0, "scrollDown"));
				}
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					int index = -1;
					// Only a JList can map the click to an entry; any other component keeps -1, so
					// a double-click never runs onEnter there. locationToIndex returns the nearest
					// entry and gives -1 only for an empty list.
					if (list instanceof JList) {
						index = ((JList<?>) list).locationToIndex(e.getPoint());
					}
					if (index > -1) {
						onEnter.run();
					}
				}
			}
		});
	}
}
