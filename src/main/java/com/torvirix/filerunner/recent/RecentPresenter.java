/*
 * Shows the file history as a read-only two-column table of time and file in a split pane beside
 * the main component, and opens chosen files through the injected file consumer. present loads the
 * first page from the storer, and scrolling to the bottom appends the next page using the storer's
 * row_id cursor. Date fields and quick-range links write to the model, whose changes rerun search,
 * resetting the cursor and replacing the rows. Search text hides rows on the client through
 * TextFilter, which the sorter applies again on each edit.
 */
package com.torvirix.filerunner.recent;

import com.google.common.base.Objects;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.core.DocumentListenerAdapter;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.core.StoreItem;
import com.torvirix.filerunner.view.MainPanel;
import com.torvirix.filerunner.view.core.ComponentUtils;
import com.torvirix.filerunner.view.core.JListUtils;
import com.torvirix.filerunner.view.core.VTableCellRenderer;
import com.torvirix.filerunner.view.menu.RecentMenuHandler;
import com.siggemannen.binding.APresenter;
import com.torvirix.filerunner.core.ListTableElementModel;
import com.siggemannen.view.UIBackgroundRunner;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.BoundedRangeModel;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.oxbow.swingbits.table.filter.PredicateFactory;
import org.oxbow.swingbits.table.filter.TableRowFilterSupport;

@Singleton
public class RecentPresenter extends APresenter<Recent, RecentModel, RecentFilesPanel> {

	private final JFrame mainFrame;

	private boolean presenting;
	private final ItemStorer<File, RecentFilter> storer;
	/**
	 * Backing rows for the table; paging appends to them and searches replace them.
	 */
	private ListTableElementModel<StoreItem<File>, String> tm;

	@Inject
	public RecentPresenter(RecentMenuHandler recentMenuHandler, @Named("mainFrame") JFrame mainFrame,
			Consumer<File> fileConsumer,
			RecentModel model, RecentFilesPanel view) {
		super(model, view);
		this.mainFrame = mainFrame;
		this.storer = recentMenuHandler.getStorer();
		// Render recent files as row for JTable
		tm = new ListTableElementModel<StoreItem<File>, String>(Arrays.asList("Date", "File")) {

			@Override
			public Object getValueAt(int row, int column) {
				// Column 0 shows the item's time and column 1 its File; any other index throws.
				switch (column) {
				case 0:
					return dataVector.get(row).getTime();
				case 1:
					return dataVector.get(row).getItem();
				}
				throw new RuntimeException("Column " + column + " doesn't exist");
			}

			// Edits are ignored and every cell reports not editable, so the table stays read-only.
			@Override
			public void setValueAt(Object aValue, int row, int column) {

			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		JXTable jt = view.getTable();
		jt.setModel(tm);
		jt.setFillsViewportHeight(true);
		jt.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		jt.setHorizontalScrollEnabled(true);
		jt.setCellSelectionEnabled(false);
		jt.setRowSelectionAllowed(true);
		jt.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jt.setColumnControlVisible(false);

		// Header filters compare the date column with the date predicate and the file column by
		// its string form; other columns get null.
		TableRowFilterSupport.forTable(jt).searchable(true)
				.predicator((column, inputValue, target) -> {
					switch (column) {
					case 0:
						return PredicateFactory.createDatePredicator(inputValue, target);
					case 1:
						return PredicateFactory.createToStringPredicator(inputValue, target);

					}
					return null;
				}).apply();

		jt.getColumnModel().getColumn(1).setCellRenderer(new RecentCellRenderer());
		jt.getColumnModel().getColumn(0).setCellRenderer(new VTableCellRenderer());
		jt.getColumnModel().getColumn(0).setPreferredWidth(50);
		jt.getColumnModel().getColumn(1).setPreferredWidth(300);

		jt.addMouseMotionListener(new MouseAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				// The hand cursor shows only over the file column, the one a single click opens.
				if (jt.columnAtPoint(e.getPoint()) == 0) {
					jt.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				} else {
					jt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
			}

		});

		TableRowSorter tb = new TableRowSorter(jt.getModel());
		jt.setRowSorter(tb);
		jt.setSortOrderCycle(SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED);
		tb.setRowFilter(new TextFilter(view.getSearchField()));

		// Removes the table's own Enter binding, which in Swing moves the selection to the next
		// row.
		ComponentUtils.removeKeyFromMap(jt.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		jt.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					int row = jt.rowAtPoint(e.getPoint());
					int col = jt.columnAtPoint(e.getPoint());
					// A double click on the date column acts like a click on the file column; a
					// single click there does nothing.
					if (col == 0 && e.getClickCount() >= 2) {
						col = 1;
					}
					if (col == 1 && row > -1) {
						// rowAtPoint gives a view index, so the sorter converts it to a model
						// index; without this, a sorted or filtered table would open the wrong
						// file.
						File file = (File) tm.getValueAt(tb.convertRowIndexToModel(row), col);
						if (file != null)
							fileConsumer.accept(file);
					}
				}
			}
		});
		
		
		BoundedRangeModel scrollModel = view.tableScroll.getVerticalScrollBar().getModel();
		scrollModel.addChangeListener(e -> {
			final boolean dragging = scrollModel.getValueIsAdjusting();
			// More rows load only when the thumb is released, at the bottom and moved away from
			// the top; the last check stops a list that fits without scrolling from triggering
			// loads.
			final boolean atEnd = scrollModel.getValue() + scrollModel.getExtent() >= scrollModel.getMaximum();
			final boolean canScroll = scrollModel.getValue() > 0;

			if (!dragging & atEnd & canScroll) {
				tm.insertRows(storer.listItems(getFilter()));
			}
		});
		
		
		// Each edit of the search text re-sorts the table, which applies TextFilter again.
		view.getSearchField().getDocument().addDocumentListener(new DocumentListenerAdapter(tb::sort));

		JListUtils.bindArrowsToFilter(view.getSearchField(), jt,
				() -> fileConsumer.accept(tm.getValueAt(tb.convertRowIndexToModel(jt.getSelectedRow()))
						.getItem()));

		view.closeButton.addActionListener(l -> closePresenter());
	}

	/**
	 * Acts as a toggle: a call while the panel is shown closes it instead. Before showing, the
	 * cursor is reset so the list starts at the newest entry, the search text is cleared and the
	 * first row is selected when there is one.
	 */
	public void present() {
		if (presenting) {
			closePresenter();
			return;
		}
		presenting = true;
		storer.resetItems();
		tm.setRows(storer.listItems());
		view.getSearchField().setText("");
		JXTable jt = view.getTable();
		if (tm.getRowCount() > 0)
			jt.setRowSelectionInterval(0, 0);
		jt.packAll();
		view.setPreferredSize(new Dimension(mainFrame.getContentPane().getSize()));
		Component mainComponent = getMainComponent();
		ComponentUtils.wrapPanelsIntoASplitPane(mainComponent, view, "historyWindow", true);
		view.getSearchField().requestFocusInWindow();
		this.setObject(new Recent());
	}

	private RecentFilter getFilter() {
		RecentFilter filter;

		// With no start date, or a start date of today, only the search text goes into the filter;
		// otherwise both model dates bound the query.
		if (model.from.getValue() == null || Objects.equal(model.from.getValue(), LocalDate.now())) {
			filter = RecentFilter.create().freetext(model.filter.getValue());
		} else {
			filter = RecentFilter.byDateRange(model.from.getValue(), model.to.getValue())
					.freetext(model.filter.getValue());
		}
		return filter;
	}

	private void closePresenter() {
		presenting = false;
		Component mainComponent = getMainComponent();
		ComponentUtils.unwrapPanelsFromASplitPane(mainComponent);
	}

	private Component getMainComponent() {
		return ((MainPanel) mainFrame.getContentPane().getComponent(0)).getMainComponent();
	}

	/**
	 * Hides a row unless its absolute path matches the regex FilterHelper builds from the search
	 * text; an empty field shows every row.
	 */
	private class TextFilter extends RowFilter<ListTableElementModel<StoreItem<File>, String>, Integer> {
		private final JTextField jt;

		TextFilter(JTextField jt) {
			this.jt = jt;
		}

		@Override
		public boolean include(Entry<? extends ListTableElementModel<StoreItem<File>, String>, ? extends Integer> entry) {
			if (!jt.getText().isEmpty()) {
				String selectedFile = entry.getModel().getValueAt(entry.getIdentifier())
						.getItem().getAbsolutePath();
				if (!selectedFile
						.matches(FilterHelper.getRegexFromString2(jt.getText())))
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Set while a link handler writes both dates, so the model listeners' search calls return
	 * early and a single search runs once both values are in place.
	 */
	private boolean changing = false;

	protected void initBindings() {
		bind(view.fromDate).to(model.from);
		bind(view.toDate).to(model.to);
		model.from.addListener(this::search);
		model.to.addListener(this::search);
		bind(view.getSearchField()).to(model.filter);
		view.todayLink.addActionListener(l -> {
			changing = true;
			model.from.setValue(LocalDate.now());
			model.to.setValue(LocalDate.now());
			changing = false;
			search();
		});
		view.yesterdayLink.addActionListener(l -> {
			changing = true;
			model.from.setValue(LocalDate.now().minus(1, ChronoUnit.DAYS));
			model.to.setValue(LocalDate.now().minus(1, ChronoUnit.DAYS));
			changing = false;
			search();
		});
		view.thisWeekLink.addActionListener(l -> {
			changing = true;
			// Spans the last seven days up to today, not the calendar week.
			model.from.setValue(LocalDate.now().minus(7, ChronoUnit.DAYS));
			model.to.setValue(LocalDate.now());
			changing = false;
			search();
		});
		view.thisMonthLink.addActionListener(l -> {
			changing = true;
			model.from.setValue(LocalDate.now().withDayOfMonth(1));
			model.to.setValue(LocalDate.now());
			changing = false;
			search();
		});
	}

	private void search() {
		if (changing)
			return;
		// Runs on the UI thread. It resets the cursor, then replaces the rows with the first
		// page.
		SwingUtilities.invokeLater(() -> {
			storer.resetItems();
			tm.insertAndReplaceRows(storer.listItems(getFilter()));
		});
	}

}
