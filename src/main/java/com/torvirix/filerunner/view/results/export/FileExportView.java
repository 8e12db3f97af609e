package com.torvirix.filerunner.view.results.export;

import com.torvirix.filerunner.view.core.VTable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The "Exports" results tab: one row per exported file. FileExportHandler sets the model and the
 * button columns.
 */
@SuppressWarnings("serial")
public class FileExportView extends JPanel {

	private final VTable fileTable = new VTable();

	public FileExportView() {
		setLayout(new BorderLayout());
		add(new JScrollPane(fileTable), BorderLayout.CENTER);
	}

	public VTable getFileTable() {
		return fileTable;
	}
}
