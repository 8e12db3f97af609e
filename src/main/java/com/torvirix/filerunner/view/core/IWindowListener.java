package com.torvirix.filerunner.view.core;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * WindowListener whose methods do nothing by default, so an implementor overrides only the events
 * it handles.
 */
public interface IWindowListener extends WindowListener {

	@Override
	default void windowOpened(WindowEvent e) {
	}

	@Override
	default void windowClosing(WindowEvent e) {
	}

	@Override
	default void windowClosed(WindowEvent e) {
	}

	@Override
	default void windowIconified(WindowEvent e) {
	}

	@Override
	default void windowDeiconified(WindowEvent e) {
	}

	@Override
	default void windowActivated(WindowEvent e) {
	}

	@Override
	default void windowDeactivated(WindowEvent e) {
	}
}
