/*
 * Drives a filterable pick-list of server databases shown in a dialog over the main frame.
 * present() seeds the filter with the manager's current database, opens a fresh JMemoryDialog and
 * reapplies the text filter. Every edit of the filter field re-runs filterFromText. Choosing an
 * entry, through the OK button or the JListUtils binding, passes the selection to the previewer,
 * and only a true answer makes it current on SQLManager. The same re object filters the rows and
 * serves as the comparator of the sorter that afterObjectSet installs.
 */
package com.torvirix.filerunner.view.changedb;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.core.JListUtils;
import com.torvirix.filerunner.view.core.RowFilterExtension;
import com.siggemannen.binding.ADocumentAdapter;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.APropertyListModel;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import org.jdesktop.swingx.sort.ListSortController;

@Singleton
public class ChangeDatabasePresenter extends APresenter<DbHolder, ChangeDatabaseModel, ChangeDatabaseView> {

	private final SQLManager manager;
	/**
	 * Used both as the list's row filter and as the column-0 comparator, with dbCompare supplying
	 * its ordering.
	 */
	private final RowFilterExtension<ServerDatabase> re = new RowFilterExtension<>(50, dbCompare());
	private final ChangeDatabasePreviewer previewer;
	private final JFrame mainFrame;
	/**
	 * Created anew by each present() call and null before the first one, which is why
	 * disposeDialog checks it.
	 */
	JMemoryDialog jm;

	@Inject
	ChangeDatabasePresenter(ChangeDatabaseModel model, ChangeDatabaseView viewer, SQLManager manager,
			ChangeDatabasePreviewer previewer, @Named("mainFrame") JFrame mainFrame) {
		super(model, viewer);
		this.manager = manager;
		this.previewer = previewer;
		this.mainFrame = mainFrame;
	}

	@Override
	protected void initBindings() {
		view.filterText.getDocument().addDocumentListener(new ADocumentAdapter() {
			@Override
			protected void setValueFromDocument(DocumentEvent e) {
				filterFromText();
			}
		});

		bind(view.filterList).to(model.objectsModel);
		view.filterList.setSortable(true);
		// The renderer reads the filter text on every paint, so highlighting follows typing
		// without rebinding.
		view.filterList.setCellRenderer(new DatabaseListRenderer(view.filterText::getText));

		view.okButton.addActionListener(a -> chooseSelectedDatabase());

		// Links the filter field to the list and passes chooseSelectedDatabase as the action to
		// run.
		JListUtils.bindArrowsToFilter(view.filterText, view.filterList, this::chooseSelectedDatabase);
	}

	private void filterFromText() {
		String text = view.filterText.getText();
		ServerDatabase sd = null;
		String regexFromString = FilterHelper.getRegexFromString2(text);

		// The current selection is kept as the preferred item only while its database name still
		// matches the filter regex.
		if (getSelectedItem() != null && getSelectedItem().getDatabase().matches(regexFromString))
			sd = getSelectedItem();
		// A row passes when it and its db are non-null and either the text is empty, the database
		// name matches, or a non-null server label matches. Because && binds tighter than ||, the
		// label is null-checked before it is matched.
		re.filterOut(((List<ServerDatabase>) model.objects.getValue())
				.stream()
				.filter(v -> v != null && v.getDb() != null &&
						(text.length() == 0 || v.getDatabase().matches(regexFromString)
								|| v.getDb().getServerLabel() != null && v.getDb().getServerLabel().matches(regexFromString))),
				sd);
		view.filterList.setRowFilter(re);
		// If nothing is selected after refiltering but rows are still visible, the first view row
		// is selected so that a commit has a target.
		if (view.filterList.getSelectedValue() == null && view.filterList.getRowSorter().getViewRowCount() > 0) {
			view.filterList.setSelectedIndex(0);
		}
		view.filterList.ensureIndexIsVisible(view.filterList.getSelectedIndex());
	}

	@VisibleForTesting
	void chooseSelectedDatabase() {
		// With no visible rows nothing is chosen, but the dialog still closes below.
		if (view.filterList.getRowSorter().getViewRowCount() > 0) {
			ServerDatabase sdm = getSelectedItem();
			re.hit(sdm);
			// The previewer gets a one-item list, and a false return leaves the manager's current
			// database unchanged.
			if (previewer.preview(Arrays.asList(sdm)))
				manager.setCurrent(sdm);
		}
		disposeDialog();
	}

	public void disposeDialog() {
		if (jm != null) {
			jm.setVisible(false);
			jm.dispose();
		}
		view.setVisible(false);
	}

	private ServerDatabase getSelectedItem() {
		return (ServerDatabase) model.objectsModel.getSelectedItem();
	}

	@Override
	protected void afterObjectSet() {
		// Runs for each newly set object, so a new sorter replaces any earlier one. The ascending
		// key on column 0 lets re order the rows, and sort() applies that order at once.
		ListSortController<APropertyListModel<ServerDatabase>> sorter = new ListSortController<>(model.objectsModel);
		sorter.setComparator(0, re);
		view.filterList.setRowSorter(sorter);
		sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
		sorter.sort();
	}

	public void present() {
		ServerDatabase selectedItem = manager.getCurrent();
		// Before any text filter applies, every non-null entry with a db is offered, with the
		// manager's current database as the preferred item. That database is then selected and
		// scrolled into view.
		re.filterOut(((List<ServerDatabase>) model.objects.getValue()).stream().filter(l -> l != null && l.getDb() != null), selectedItem);
		view.filterList.setRowFilter(re);
		model.objectsModel.setSelectedItem(selectedItem);
		view.filterList.ensureIndexIsVisible(view.filterList.getSelectedIndex());
		// Selecting all of the filter text lets the first keystroke replace the previous search.
		view.filterText.selectAll();
		jm = new JMemoryDialog(mainFrame, "Change database", true, "change-database-viewer");
		jm.getContentPane().add(view);

		view.setVisible(true);
		// Packing is skipped when a saved size was restored, so that size is not overwritten.
		if (!jm.isSizeSetFromSettings())
			jm.pack();

		jm.centerOnCorrectScreen(mainFrame);
		// Reapplies any leftover filter text now that the list has been seeded and selected.
		filterFromText();
		// Queued with invokeLater, so the focus request runs in a later event-dispatch cycle
		// rather than before the setVisible call below.
		SwingUtilities.invokeLater(() -> view.filterText.requestFocusInWindow());
		jm.setVisible(true);
	}

	/**
	 * Orders by database name with nulls first, then by the db's server, or its URL when the
	 * server is null, or "" when there is no db. For example, two entries named sales, one with
	 * server b and one with no db, sort the no-db entry first because "" sorts before b.
	 */
	private Comparator<ServerDatabase> dbCompare() {
		return Comparator.comparing(ServerDatabase::getDatabase, Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(s -> Optional.ofNullable(s.getDb())
						.map(m -> m.getServer() != null ? m.getServer() : m.getUrl())
						.orElse(""),
						Comparator.nullsFirst(Comparator.naturalOrder()));
	}

}
