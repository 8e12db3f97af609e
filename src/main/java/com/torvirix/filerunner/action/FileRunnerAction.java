package com.torvirix.filerunner.action;

import com.siggemannen.binding.ChangeListener;
import com.siggemannen.functional.throwing.ThrowingRunnable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

public interface FileRunnerAction extends ActionListener,ThrowingRunnable {
	public String id();

	/**
	 * Lets an action run as a ThrowingRunnable by calling actionPerformed with a made-up event:
	 * this action as source, id 1 and the class name as command.
	 */
	default void run0() throws Throwable {
		this.actionPerformed(new ActionEvent(this, 1, this.getClass().getName()));
	}
	default KeyStroke getDefaultKeyStroke() {
		return null;
	}
	/**
	 * These defaults suit an action that is always enabled and never notifies listeners.
	 */
	default void setEnabled(boolean enabled) {
	}

	default boolean isEnabled() {
		return true;
	}

	default void addListener(ChangeListener changeListener) {
	}

	default void removeListener(ChangeListener changeListener) {
	}
}
