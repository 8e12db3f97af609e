/*
 * Builds and wires the import window. doImport creates the MainFrame view and the browse, preview
 * and import actions around one shared FileImporterModel, then binds the file and table text
 * fields to the model in both directions. Field edits update the model and re-evaluate which
 * buttons are enabled; model changes write back into the fields. Closing the window disposes it,
 * and each registered FileImporterListener is notified once it has closed. The title uses the
 * label of the first server, so the server list must not be empty.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.IconUtils;
import com.siggemannen.binding.ADocumentAdapter;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;

/**
 * Responsible for importing CSV and Excel files.
 *
 */
public class FileImporter
{
	private final static ImageIcon import_icon = IconUtils.getSmallIcon("document_down.png");

	private BrowseForFileAction browseFileAction;

	private PreviewAction previewAction;

	private ImportAction importAction;

	private MainFrame view;

	private final FileImporterModel model;

	private final List<FileImporterListener> listeners = new ArrayList<>();

	private final Map<String, JTextField> boundFields = new HashMap<>();
	
	private final List<ServerDatabase> servers;

	public FileImporter(Database server, String database)
	{
		// Wraps the single server and database as a one-entry list.
		this(Arrays.asList(new ServerDatabase(server, database)));
	}
	
	public FileImporter(List<ServerDatabase> databases)
	{
		servers=databases;
		this.model = new FileImporterModel();
	}

	public void doImport(JFrame mainFrame)
	{
		this.view = new MainFrame();

		this.previewAction = new PreviewAction(model, view);
		this.browseFileAction = new BrowseForFileAction(model, view, previewAction);
		this.importAction = new ImportAction(model, view, servers);
		view.getFrame().setTitle("Import data - "+servers.get(0).getLabel());
		

		initBindings();

		// Starts as a short window, 120 pixels high, showing only the form; the preview pane and
		// progress button stay hidden.
		view.setSize(view.getWidth(), 120);
		view.setPreferredSize(new Dimension(view.getWidth(), 120));

		view.previewPane.setVisible(false);
		view.progressButton.setVisible(false);
		view.importButton.setIcon(import_icon);
		// A negative divider location makes the split pane fall back to its components' preferred
		// sizes.
		view.getSplitPane().setDividerLocation(-1);
		view.getFrame().pack();

		// Positions the window relative to a new hidden frame, built on the parent's graphics
		// configuration when a parent is given, so the window lands on that screen.
		view.getFrame().setLocationRelativeTo(
				mainFrame == null ? new JFrame() : new JFrame(mainFrame.getGraphicsConfiguration()));

		view.getFrame().setVisible(true);
	}

	private void initBindings()
	{
		bind(view.txtFileName, model::setFileName, FileImporterModel.FILENAME);
		bind(view.txtTableName, model::setTableName, FileImporterModel.TABLENAME);

		view.browseButton.addActionListener(browseFileAction);
		view.previewButton.addActionListener(previewAction);
		view.importButton.addActionListener(importAction);

		view.getCloseButton().addActionListener(e -> {

			view.setVisible(false);
			view.getFrame().dispose();
		});

		// DISPOSE_ON_CLOSE makes the close box fire windowClosed, which the listener below relies
		// on; the Close button's dispose fires it too.
		view.getFrame().setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		view.getFrame().addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				for (FileImporterListener listener : listeners)
				{
					listener.onExit();
				}
			}
		});

		// Sets the initial enabled state from the model's empty strings before any typing.
		enableControls();
	}

	public void addFileImportListener(FileImporterListener listener)
	{
		this.listeners.add(listener);
	}

	public void removeFileImportListener(FileImporterListener listener)
	{
		this.listeners.remove(listener);
	}

	private void enableControls()
	{
		// With file "a.csv" and an empty table name, preview and the table field are enabled but
		// import is not; import needs both names non-empty.
		boolean valid = model.getFileName().length() > 0;
		view.importButton.setEnabled(valid && model.getTableName().length() > 0);
		view.previewButton.setEnabled(valid);
		view.txtTableName.setEnabled(valid);
	}

	private void bind(JTextField je, Consumer<String> value, String modelProperty)
	{
		je.getDocument().addDocumentListener(new ADocumentAdapter()
		{
			@Override
			protected void setValueFromDocument(DocumentEvent e)
			{
				value.accept(je.getText());
				enableControls();
			}
		});

		// put returns null only for the first field bound to a property. So one model listener is
		// registered per property, and it always looks up the latest bound field.
		if (boundFields.put(modelProperty, je) == null)
		{
			model.addModelListener(modelProperty, (name, v) -> {
				JTextField field = boundFields.get(modelProperty);
				// Skipping identical text avoids firing the document listener again and pushing
				// the same value back.
				if (!field.getText().equals(v))
				{
					field.setText((String) v);
				}
			});
		}
	}
}
