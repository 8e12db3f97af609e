/*
 * Shows a dialog that lists the database objects the SQL manager knows, filters them as the search
 * text changes, and opens the chosen object's definition in an editor tab. present builds the list
 * view and an anonymous presenter that binds the list and a detail pane to a BindingModel. The
 * detail text comes from resolve, which fetches the selected object's definition. If the current
 * database context is not loaded yet, a busy label is shown, and the callback passed to isLoaded
 * later reloads the objects and sets the presenter's object on the Swing thread. Because the class
 * is a singleton, the row filter and the last search text persist between calls, so reopening the
 * dialog restores the previous search.
 */
package com.torvirix.filerunner.view.editors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.completion.CompletionUtils;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.core.DocumentListenerAdapter;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.core.HighlightingFilter;
import com.torvirix.filerunner.sql.CancellableCallback;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.view.DefaultListView;
import com.torvirix.filerunner.view.EditorManager;
import com.torvirix.filerunner.view.core.JListUtils;
import com.torvirix.filerunner.view.core.RowFilterExtension;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.filerunner.view.runners.IRunningState;
import com.torvirix.filerunner.view.runners.SQLScriptState;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.APropertyListModel;
import com.siggemannen.binding.IProperty;
import com.siggemannen.binding.ListModelClass;
import com.siggemannen.binding.SoftCopy;

import java.awt.Component;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.sort.ListSortController;

@Singleton
public class ObjectExplorer {

	private final SQLManager manager;
	private final JFrame parent;
	private final EditorManager editorManager;
	/**
	 * One filter instance is reused by every dialog this singleton opens, so its state, including
	 * objects passed to hit() in openObject, carries over between openings.
	 */
	private final RowFilterExtension<SQLObject> rowFilter;
	private final Comparator<SQLObject> comparator;
	/**
	 * Search text kept between dialogs: updated on every search edit and by a non-empty preFilter,
	 * and written back into the field by setFilter.
	 */
	private String lastFilter = "";
	private final IRunningState scriptReporter;

	@Inject
	public ObjectExplorer(
			SQLManager manager,
			EditorManager editorManager,
			@Named("mainFrame") JFrame parent,
			IRunningState scriptReporter) {
		this.manager = manager;
		this.editorManager = editorManager;
		this.parent = parent;
		this.scriptReporter = scriptReporter;
		// The same comparator pre-sorts objects in getObjectsFromContext and is handed to the row
		// filter.
		this.comparator = new SQLObjectComparatorCreator(manager).createComparator();
		rowFilter = new RowFilterExtension<>(10000000, comparator);
	}

	/**
	 * Returns whatever item the list model has selected once setVisible returns, or null if
	 * nothing is selected.
	 */
	public SQLObject present(String preFilter) {

		// An empty preFilter keeps the previous search, so present("") after a search for "cust"
		// offers "cust" again.
		if (preFilter.length() > 0)
			lastFilter = preFilter;
		DefaultListView tv = new DefaultListView(parent, false, "Browse database objects", "objectBrowser");
		if (!tv.isSizeSetFromSettings())
			tv.setSize(640, 480);

		TextPaneUtil.configureSyntaxTextArea(tv.getItemDetail());

		BindingHolder holder = new BindingHolder();

		JXList itemList = tv.getItemList();
		itemList.setCellRenderer(new SQLObjectCellRenderer(tv.getSearchField()::getText));
		BindingModel aModel = new BindingModel();

		DatabaseContext ctx = manager.getCurrentContext();

		// This enables Open only for a non-null, non-built-in selection, which matches the guard
		// in openObject.
		itemList.addListSelectionListener(e -> {
			SQLObject so = (SQLObject) itemList.getSelectedValue();
			tv.getOpenButton().setEnabled(so != null && !so.isBuiltIn());
		});

		// Fills the holder with the objects the manager already has, before the context's loading
		// state is checked.
		holder.setObjects(getObjectsFromContext());

		// Set by any change to the search text, whether typed or set by setFilter, so
		// afterObjectSet no longer overwrites the field with lastFilter on a later reload.
		AtomicBoolean manualChange = new AtomicBoolean(false);

		tv.getSearchField().getDocument().addDocumentListener(new DocumentListenerAdapter(() -> {
			manualChange.set(true);
		}));

		APresenter<BindingHolder, BindingModel, DefaultListView> presenter = new APresenter<>(aModel, tv) {

			@Override
			protected void initBindings() {
				bind(itemList).to(aModel.objectsModel);
				bind(view.getItemDetail()).to(aModel.objectDescription);

				// Runs later on the EDT so that the caret reset and the cleared undo history apply
				// after the new definition text is in place; otherwise undo could bring back the
				// previous object's text.
				aModel.objectDescription.addListener(() -> {
					SwingUtilities.invokeLater(() -> {
						view.getItemDetail().setCaretPosition(0);
						view.getItemDetail().discardAllEdits();
					});
				});
				view.getItemDetail().setSyntaxEditingStyle("text/tsql");
				itemList.setSortable(true);
				itemList.setRowFilter(rowFilter);

				view.getSearchField().setHint("Search for objects...");
				view.getSearchField().getDocument().addDocumentListener(new DocumentListenerAdapter(() -> {
					filterText();
				}));
				view.getOpenButton().addActionListener((a) -> {
					openObject();
				});
				JListUtils.bindArrowsToFilter(view.getSearchField(), view.getItemList(),
						() -> {
							openObject();
						});

			}

			// Keeps a row when the search is empty or the entry is null; otherwise name or full
			// name must be at least as long as the search text and match the regex, so a name
			// shorter than the search text is rejected without running the regex.
			private void filterText() {
				lastFilter = view.getSearchField().getText();
				String filterText = FilterHelper.getRegexFromString2(lastFilter);

				Stream<SQLObject> objects = model.objectsModel.getObject().parallelStream().filter(v -> {
					if (v != null && lastFilter.length() != 0
							&& ((v.getName().length() < lastFilter.length() || !v.getName().matches(filterText))
									&& (v.getFullName().length() < lastFilter.length()
											|| !v.getFullName().matches(filterText))))
						return false;
					else {
						return true;
					}
				});

				// The filter is set on the list again after filterOut, which makes the list
				// re-apply it.
				rowFilter.filterOut(objects, null);
				itemList.setRowFilter(rowFilter);

				// Selects the first visible row when nothing is selected, so Enter and Open have a
				// target.
				if (itemList.getSelectedValue() == null && itemList.getRowSorter().getViewRowCount() > 0) {
					itemList.setSelectedIndex(0);
				}

				itemList.ensureIndexIsVisible(itemList.getSelectedIndex());
			}

			@Override
			protected void afterObjectSet() {

				// A new sorter is built each time the presenter receives an object, for the model
				// it now holds.
				ListSortController sorter = new ListSortController(model.objectsModel);
				itemList.setRowSorter(sorter);
				if (!manualChange.get())
					setFilter(view);

				filterText();
				view.getItemDetail().setCaretPosition(0);
			}

			// Does nothing when no rows are visible or when the selection is missing or built in.
			private void openObject() {
				if (itemList.getRowSorter().getViewRowCount() == 0)
					return;
				SQLObject selectedItem = getSelectedItem();
				if (selectedItem == null || selectedItem.isBuiltIn())
					return;
				rowFilter.hit(selectedItem);

				Consumer<String> definitionConsumer;
				// The reuse check below allows existing text up to the full name's length plus 3,
				// e.g. 13 characters for "dbo.Orders", and requires no result sets from the last
				// run; with no script state, the results count as 0 and the run context as null.
				final Optional<SQLScriptState> state = scriptReporter.getCurrentState();

				// Reuse the current tab when it is an unsaved, nearly empty editor without results
				if (!editorManager.currentTab().isAFile()
						&& editorManager.getCurrentText().length() <= selectedItem.getFullName().length() + 3
						&& state.map(SQLScriptState::getLastRunResultsSets).orElse(0) == 0
						&& (editorManager.getCurrentText().length() == 0
								|| state.map(SQLScriptState::getRunContext).orElse(null) == null)
						&& editorManager.getAreaForContent(editorManager.currentTab()) != null) {
					// Both consumers run on the EDT and ignore a null definition. The dialog
					// closes only after a definition arrives.
					definitionConsumer = s -> SwingUtilities.invokeLater(() -> {
						if (s == null)
							return;
						editorManager.getCurrentTab().setText(s);
						editorManager.replaceCurrent(selectedItem.getName(), s);
						editorManager.getCurrentTab().setCaretPosition(0);

						view.setVisible(false);
						view.dispose();
					});
				} else {
					definitionConsumer = d -> SwingUtilities.invokeLater(() -> {
						if (d == null)
							return;
						editorManager.newFile(selectedItem.getName(), d);
						view.setVisible(false);
						view.dispose();
					});
				}

				// On failure the message is shown on the EDT and the dialog stays open.
				manager.getObjectDefinition(selectedItem, definitionConsumer, e -> SwingUtilities.invokeLater(
						() -> JOptionPane.showMessageDialog(
								parent,
								"Cannot open object definition of: " + selectedItem.getFullName()
										+ ". Error was: " + e.getMessage(),
								"Opening definition failed",
								JOptionPane.INFORMATION_MESSAGE)));
			}

			private SQLObject getSelectedItem() {
				return (SQLObject) model.objectsModel.getSelectedItem();
			}

		};

		// The callback and the loading branch lock the same object, so the busy label cannot be
		// shown after the callback has already hidden it.
		AtomicBoolean cancelled = new AtomicBoolean(false);

		// When it runs, it hides the busy state, reloads the object list and hands the holder to
		// the presenter again.
		CancellableCallback callback = new CancellableCallback(() -> SwingUtilities.invokeLater(() -> {
			synchronized (cancelled) {
				cancelled.set(true);
				tv.getBusyLabel().setBusy(false);
				tv.getBusyLabel().setVisible(false);
				List<SQLObject> obs = getObjectsFromContext();
				holder.setObjects(obs);
				presenter.setObject(holder);
			}
		}));
		// A null context or one that is already loaded binds at once; otherwise the presenter gets
		// its object only when the callback runs.
		if (ctx == null || ctx.isLoaded(callback)) {
			presenter.setObject(holder);
		} else {
			synchronized (cancelled) {
				if (!cancelled.get()) {
					tv.getBusyLabel().setText("Loading objects...");
					tv.getBusyLabel().setVisible(true);
					tv.getBusyLabel().setBusy(true);
					setFilter(tv);
				}
			}
		}

		tv.setVisible(true);

		return (SQLObject) presenter.getModel().objectsModel.getSelectedItem();
	}

	/**
	 * A lastFilter that contains a line break is not put into the single-line field, but the
	 * current text is still selected so typing replaces it.
	 */
	private void setFilter(DefaultListView view) {
		if (!lastFilter.matches("(?s).*[\n\r].*"))
			view.getSearchField().setText(lastFilter);
		view.getSearchField().selectAll();
	}

	/**
	 * Every object the manager returns passes the filter; the results are sorted with the shared
	 * comparator.
	 */
	private List<SQLObject> getObjectsFromContext() {
		return manager.getByFilter((l) -> true)
				.sorted(comparator)
				.collect(Collectors.toList());
	}

	/**
	 * Uses the full name as the description when the definition Optional is empty; a null
	 * selection yields null.
	 */
	private String resolve(SQLObject so) {
		if (so != null)
			return manager.getObjectDefinition(so, (e) -> {
			}).orElse(so.getFullName());
		else
			return null;
	}

	@SoftCopy
	class BindingHolder extends ListModelClass<SQLObject> {
	}

	class BindingModel extends AModel<BindingHolder> {

		/**
		 * The description is recomputed through resolve from the holder's current item.
		 */
		final IProperty<String> objectDescription = getProperty((l) -> resolve(l.getCurrent()));
		final BoundedListProperty objects = getBoundListProperty("objects", "current", objectDescription);
		final APropertyListModel<SQLObject> objectsModel = new APropertyListModel<>(objects);

	}

	class SQLObjectCellRenderer extends DefaultListCellRenderer {

		private final Supplier<String> filterSupplier;
		/**
		 * The highlighter is cached and rebuilt only when the search text differs from the text it
		 * was built for.
		 */
		HighlightingFilter prev;
		String prevString;
		private final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(2, 2, 2, 2);

		public SQLObjectCellRenderer(Supplier<String> filterSupplier) {
			this.filterSupplier = filterSupplier;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setBorder(DEFAULT_BORDER);
			if (value != null && value instanceof SQLObject) {
				SQLObject object = (SQLObject) value;
				// The schema prefix is added only when the object's context reports that it needs
				// one.
				String name = (object.getContext() != null && object.getContext().needsSchema(object)
						? object.getSchemaName() + "."
						: "") + object.getName();
				// Highlighting and HTML wrapping apply only while getFilteredCount() is below 200;
				// at 150 names are highlighted, at 5000 they are shown plain.
				boolean filterActive = rowFilter.getFilteredCount() < 200;
				if (filterActive) {
					String filter = filterSupplier.get();

					if (!filter.equals(prevString)) {
						prev = new HighlightingFilter(filter);
						prevString = filter;
					}
					name = prev.highlight(name);
				}
				// Objects whose database is not among the manager's current databases get an "
				// @database" suffix.
				if (object.getContext() != null
						&& !manager.getCurrents().contains(object.getContext().getDatabase()))
					name += " @" + object.getContext().getDatabase();

				if (filterActive)
					label.setText("<html>" + name + "</html>");
				else
					label.setText(name);
				label.setIcon(CompletionUtils.getIconForType(object));
			}

			return label;
		}

	}

}
