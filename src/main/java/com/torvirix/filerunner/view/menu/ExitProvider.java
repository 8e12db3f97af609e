/*
 * Provides, as a Guice singleton, a Runnable that disposes the JFrame bound under the name
 * "mainFrame"; every returned Runnable targets that same injected frame.
 */
package com.torvirix.filerunner.view.menu;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import javax.swing.JFrame;

@Singleton
public class ExitProvider implements Provider<Runnable> {

	private final JFrame mainFrame;

	@Inject
	ExitProvider(@Named("mainFrame") JFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	/**
	 * @return A runnable that disposes the main frame
	 */
	@Override
	public Runnable get() {
		return mainFrame::dispose;
	}

}
