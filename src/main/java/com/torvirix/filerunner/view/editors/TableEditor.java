/*
 * Opens editor windows that load a SQL query's rows into an editable table. editTable builds the
 * window, binds F5 and menu-shortcut+E to the same refresh action as the button, and schedules a
 * first run. Each run hands refreshQuery a supplier and a callback. The supplier releases the
 * window's previous connection and model, opens new ones against the current server database and
 * registers them under that window. The callback installs the model through populateTable on the
 * event thread. Closing the window releases the same entries.
 */
package com.torvirix.filerunner.view.editors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.torvirix.filerunner.view.core.TableRowUtilities;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.filerunner.view.results.EditableResultSetTableModel;
import com.torvirix.filerunner.view.runners.SQLScriptState;
import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingSupplier;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;
import com.siggemannen.view.UIOptionSupplier;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance serves all editor windows and holds one connection and one model per window.
 * A refresh or a window close releases that window's pair.
 */
@Singleton
public class TableEditor {

	private final SQLManager manager;
	private final Map<JFrame, Connection> connections = new ConcurrentHashMap<>();
	private final Map<JFrame, EditableResultSetTableModel> models = new ConcurrentHashMap<>();
	
	/**
	 * Used only to pick the screen that new editor windows open on.
	 */
	private final JFrame mainFrame;
	
	private final static Logger LOGGER = LoggerFactory.getLogger(TableEditor.class);


	@Inject
	TableEditor(
					SQLManager manager,
					@Named("mainFrame") JFrame mainFrame)
	{
		this.manager = manager;
		this.mainFrame = mainFrame;
	}
	
	public void editTable(SQLObject table, Optional<SQLScriptState> currentScript)
	{
		// Starts from a select over the table, built by SQLManager with 10_000 as its row-count
		// argument.
		editTable(manager.getSelectRowsSQL(table, 10_000), currentScript);
	}

	public void editTable(String query, Optional<SQLScriptState> currentScript)
	{
		JMemoryFrame jfrey = new JMemoryFrame("Edit table", "tableEditor");
		// 800x600 is only a fallback for when no stored size exists for the tableEditor key.
		if (!jfrey.isSizeSetFromSettings())
			jfrey.setSize(800, 600);
		TableEditorView tv = new TableEditorView();

		String queryKey = "query";

		JButton refreshButton = tv.getRefreshButton();
		// Both keystrokes map to the same action key under WHEN_IN_FOCUSED_WINDOW, so they work
		// from anywhere in the window, including the SQL editor.
		refreshButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), queryKey);
		refreshButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), queryKey);

		tv.setSQL(query);
		jfrey.getContentPane().add(tv);

		ServerDatabase sd = manager.getCurrent();
		// Without a current server database the method returns before any listener is attached or
		// the window is shown.
		if (sd == null)
			return;

		jfrey.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing disposes the frame, and windowClosed then releases its connection and model.
		jfrey.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e)
			{
				close(jfrey);
			}
		});

		// The SQL text is read when the action runs, not now, so each refresh uses what is in the
		// editor at that moment. invokeLater puts populateTable on the event thread whichever
		// thread runs the callback.
		Runnable action = () -> refreshQuery(tv.getSQLToRun(), jfrey, sd, model -> SwingUtilities.invokeLater(() -> populateTable(tv, model)));
		refreshButton.getActionMap().put(queryKey, ActionUtils.createAction("Refresh from query", action));
		refreshButton.addActionListener(l -> action.run());

		// A fresh, never-shown frame is not showing, so the window is centred on the screen of the
		// main frame's graphics configuration.
		jfrey.setLocationRelativeTo(new JFrame(mainFrame.getGraphicsConfiguration()));
		jfrey.setVisible(true);
		// The first load is queued after the window becomes visible, so the editor appears before
		// the query runs.
		SwingUtilities.invokeLater(action);
	}


	

	private void populateTable(TableEditorView tv, EditableResultSetTableModel rstm)
	{
		LOGGER.debug("Populating tv");

		// A null model leaves the current view unchanged.
		if (rstm == null)
			return;

		VTable vt = new VTable(rstm, rstm.getTableColumnModel(), rstm.getTableRowSelectionModel());
		vt.setFillsViewportHeight(true);
		// Header clicks cycle through ascending, descending, then back to unsorted.
		vt.setSortOrderCycle(SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED);
		vt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		vt.setHorizontalScrollEnabled(true);
		vt.setCellSelectionEnabled(true);
		vt.setColumnSelectionAllowed(true);
		vt.setColumnControlVisible(true);
		vt.setSurrendersFocusOnKeystroke(false);
		vt.setRowHeight(24);
		vt.setEditable(true);
		tv.addTable(vt);

		TableRowUtilities.addNumberColumn(vt, 1, true, "Row");
		// Queued so the data-changed event fires after the table and its row-number column are in
		// place.
		SwingUtilities.invokeLater(() -> rstm.fireTableDataChanged());


	}

	
	private void refreshQuery(String query, JMemoryFrame jfrey, ServerDatabase sd, ThrowingConsumer<EditableResultSetTableModel> callback)
	{
		// close() runs first so the window's previous connection and model are released before new
		// ones are opened.
		ThrowingSupplier<EditableResultSetTableModel> sup = () -> {
			close(jfrey);
			Connection cn = sd.getDb().createConnection(sd.getDatabase(), null);
			// The connection is registered before the query runs, so if executeQuery throws, the
			// next refresh or the window close still releases it.
			connections.put(jfrey, cn);
			// Scroll-sensitive and updatable, so rows can be revisited and updated through the
			// ResultSet itself.
			Statement st = cn.createStatement(java.sql.ResultSet.TYPE_SCROLL_SENSITIVE,
					java.sql.ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = st.executeQuery(query);

			EditableResultSetTableModel rstm = new EditableResultSetTableModel(rs, new SQLOptions());
			models.put(jfrey, rstm);
			LOGGER.debug("Loaded");
			return rstm;
		};

		UIOptionSupplier<EditableResultSetTableModel> opt = new UIOptionBuilderSupplier<>(sup, callback)
				.mainPanel(jfrey)
				.exceptionCallback(error -> {
					Exception e = error;
					JOptionPane.showMessageDialog(jfrey, "Exception occured executing sql: " + e.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				})
				.build();
		UIBackgroundRunner.execute(opt);
	}
	
	/**
	 * Releases the window's connection and model. Close errors are ignored.
	 */
	private void close(JFrame frame)
	{
		// The model is released before the connection. Removing both from the maps makes a second
		// call for the same frame a no-op, which matters because refresh and windowClosed both
		// call this.
		EditableResultSetTableModel rstm = models.remove(frame);
		if (rstm != null) {
			try {
				rstm.close();
			} catch (IOException e) {
			}
		}
		Connection cn = connections.remove(frame);
		if (cn == null) {
			return;
		}
		try {
			cn.close();
		} catch (SQLException e) {

		}
	}

}
