/*
 * Tracks whether Ctrl, Shift and Tab are held, by comparing each AWT event's key text. On every
 * press and release it builds an event carrying the key text and a snapshot of the three flags,
 * and passes it to each registered listener in the order they were added. One instance keeps one
 * set of flags, shared by every component it is attached to. The listeners' boolean results are
 * ignored, so a listener that reports consuming an event does not stop the later ones.
 */
package com.torvirix.filerunner.core;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Key listener that tracks the state of Ctrl, Tab and Shift and forwards
 * pressed and released keys, along with that state, to registered listeners.
 */
public class LowLevelKeyListener implements KeyListener {

	private boolean ctrlPressed, tabPressed, shiftPressed;

	/**
	 * Backed by an ArrayList: adding a listener twice notifies it twice, and removeListener drops
	 * only one occurrence.
	 */
	private final List<LowLevelKeyEventListener> listeners = new ArrayList<>();

	public void addListener(LowLevelKeyEventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(LowLevelKeyEventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// A consumed press neither updates the flags nor notifies listeners. Releases are always
		// processed.
		if (e.isConsumed()) {
			return;
		}
		String keyText = KeyEvent.getKeyText(e.getKeyCode());
		if ("Ctrl".equals(keyText)) {
			ctrlPressed = true;
		} else if ("Shift".equals(keyText)) {
			shiftPressed = true;
		} else if ("Tab".equals(keyText)) {
			tabPressed = true;
		}
		// If the event says Ctrl is not down, the flag is cleared, so a Ctrl release that never
		// reached this listener cannot leave it stuck on.
		if (!e.isControlDown() && ctrlPressed) {
			ctrlPressed = false;
		}
		// Each listener gets its own event object, built from the flags as they are after this
		// press.
		listeners.stream().forEachOrdered(l -> l.pressed(new LowLevelKeyPressedEvent(e.getComponent(), keyText, ctrlPressed, tabPressed, shiftPressed)));
	}

	@Override
	public void keyReleased(KeyEvent e) {
		String keyText = KeyEvent.getKeyText(e.getKeyCode());
		if ("Ctrl".equals(keyText)) {
			ctrlPressed = false;
		} else if ("Shift".equals(keyText)) {
			shiftPressed = false;
		} else if ("Tab".equals(keyText)) {
			tabPressed = false;
		}

		// The flags are updated before notifying, so releasing Ctrl reports ctrl as false.
		listeners.stream().forEachOrdered(l -> l.released(new LowLevelKeyReleasedEvent(e.getComponent(), keyText, ctrlPressed, tabPressed, shiftPressed)));
	}

	/**
	 * Receives key events forwarded by {@link LowLevelKeyListener}.
	 */
	public static interface LowLevelKeyEventListener {
		/**
		 * A key has been released
		 * @return If it was consumed.
		 */
		boolean released(ILowLevelKeyReleasedEvent event);

		/**
		 * A key has been pressed
		 * @return If it was consumed.
		 */
		boolean pressed(ILowLevelKeyPressedEvent event);
	}

	private static interface ILowLevelKeyEvent {
		boolean isCtrlPressed();
		boolean isTabPressed();
		boolean isShiftPressed();
	}

	public static interface ILowLevelKeyReleasedEvent extends ILowLevelKeyEvent {
		String keyReleased();
	}

	public static interface ILowLevelKeyPressedEvent extends ILowLevelKeyEvent {
		String keyPressed();
	}

	/**
	 * The flags are copied when the event is created, so an event does not change with later key
	 * activity.
	 */
	private abstract class ALowLevelKeyEvent implements ILowLevelKeyEvent {
		protected boolean ctrlPressedInner, tabPressedInner, shiftPressedInner;
		public boolean isCtrlPressed() {
			return ctrlPressedInner;
		}
		public boolean isTabPressed() {
			return tabPressedInner;
		}
		public boolean isShiftPressed() {
			return shiftPressedInner;
		}
	}

	private class LowLevelKeyReleasedEvent extends ALowLevelKeyEvent implements ILowLevelKeyReleasedEvent {
		private final String keyReleased;
		/**
		 * Kept only for toString output.
		 */
		private final Component source;
		LowLevelKeyReleasedEvent(Component source, String keyReleased, boolean ctrlPressed, boolean tabPressed, boolean shiftPressed) {
			this.source = source;
			this.keyReleased = keyReleased;
			this.ctrlPressedInner =  ctrlPressed;
			this.tabPressedInner =  tabPressed;
			this.shiftPressedInner =  shiftPressed;
		}
		public String keyReleased() {
			return keyReleased;
		}
		public String toString() {
			return String.format("Released, source: %s: %s, ctrl: %b tab: %b shift: %b", source, keyReleased, ctrlPressedInner, tabPressedInner, shiftPressedInner);
		}
	}

	private class LowLevelKeyPressedEvent extends ALowLevelKeyEvent implements ILowLevelKeyPressedEvent {
		private final String keyPressed;
		private final Component source;
		LowLevelKeyPressedEvent(Component source, String keyPressed, boolean ctrlPressed, boolean tabPressed, boolean shiftPressed) {
			this.source = source;
			this.keyPressed = keyPressed;
			this.ctrlPressedInner =  ctrlPressed;
			this.tabPressedInner =  tabPressed;
			this.shiftPressedInner =  shiftPressed;
		}
		public String keyPressed() {
			return keyPressed;
		}
		public String toString() {
			return String.format("Pressed, source: %s, pressed: %s, ctrl: %b tab: %b shift: %b", source, keyPressed, ctrlPressedInner, tabPressedInner, shiftPressedInner);
		}
	}
}
