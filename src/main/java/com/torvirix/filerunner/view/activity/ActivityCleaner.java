/*
 * Wires Swing actions and listeners while remembering how to undo each one, so that a single close
 * detaches everything that was registered.
 */
package com.torvirix.filerunner.view.activity;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

public class ActivityCleaner implements Closeable {

	/**
	 * One undo step per registration, run in registration order on close.
	 */
	private final List<Runnable> cleanup = new ArrayList<>();

	public void addAction(AbstractButton ab, Action aa) {
		ab.setAction(aa);
		cleanup.add(() -> ab.setAction(null));
	}

	public void addChangeListener(JSpinner spinner, ChangeListener cl) {
		spinner.getModel().addChangeListener(cl);
		// The model is fetched again when cleanup runs, so removal targets whatever model the
		// component holds at that moment.
		cleanup.add(() -> spinner.getModel().removeChangeListener(cl));
	}

	public void addTableListener(JTable table, TableModelListener listener) {
		table.getModel().addTableModelListener(listener);
		cleanup.add(() -> table.getModel().removeTableModelListener(listener));
	}

	public void addTableSelectionListener(JTable table, ListSelectionListener listener) {
		table.getSelectionModel().addListSelectionListener(listener);
		cleanup.add(() -> table.getSelectionModel().removeListSelectionListener(listener));
	}

	/**
	 * Each undo step runs even if an earlier one throws; the list is then cleared, so a second
	 * close does nothing.
	 */
	@Override
	public void close() throws IOException {
		for (Runnable r : cleanup) {
			try {
				r.run();
			} catch (Exception e) {
			}
		}
		cleanup.clear();
	}
}
