/*
 * Guice constructs the singleton with the named renderer and stores it in a static field so get()
 * can be called without injection, and get() returns null until that construction has happened.
 */
package com.torvirix.filerunner.view.tabs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import javax.swing.ListCellRenderer;

@Singleton
public class TabRendererSupplier {

	private static ListCellRenderer tabContentCellRenderer;

	@Inject
	TabRendererSupplier(@Named("tabContentRenderer") final ListCellRenderer supplier) {
		tabContentCellRenderer = supplier;
	}

	public static ListCellRenderer get() {
		return tabContentCellRenderer;
	}
}
