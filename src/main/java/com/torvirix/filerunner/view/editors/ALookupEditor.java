/*
 * Shows a searchable list dialog of items of type E, loads the items through a callback lookup and
 * passes the chosen item to a consumer. present builds the dialog, a holder and a binding model
 * wired by a presenter, then calls the lookup. If the lookup returns true the holder is set at
 * once; otherwise a busy label shows until the callback delivers the list on the Swing event
 * thread. Each edit of the search field rebuilds the row filter from a regex, and the cell
 * renderer highlights matches. The last search text is kept in lastFilter across calls on the same
 * instance, and subclasses supply the detail text through resolveDescription.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.core.DocumentListenerAdapter;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.core.HighlightingFilter;
import com.torvirix.filerunner.sql.CancellableConsumer;
import com.torvirix.filerunner.view.DefaultListView;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;
import com.torvirix.filerunner.view.core.JListUtils;
import com.torvirix.filerunner.view.core.RowFilterExtension;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.APropertyListModel;
import com.siggemannen.binding.IProperty;
import com.siggemannen.binding.ListModelClass;
import com.siggemannen.binding.SoftCopy;
import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingFunction;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.sort.ListSortController;

public abstract class ALookupEditor<E> {

    /**
     * Receives the item chosen through the Open button or the key binding set up in initBindings.
     */
    private ThrowingConsumer<E> consumerObject;

    private JFrame mainFrame;

    /**
     * Shared by filterText, openObject and the cell renderer, so all of them see the same filtered
     * state.
     */
    private RowFilterExtension<E> re;
    /**
     * Survives between present calls and is written back into the search field when a new dialog
     * opens.
     */
    private String lastFilter = "";

    private String title;

    private CallbackLookup<List<E>> lookup;
    /**
     * Passed to DefaultListView and also decides whether openObject closes the dialog after
     * handing over an item.
     */
    private boolean modal;

    protected final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(2, 4, 2, 4);

    public ALookupEditor(final ThrowingConsumer<E> consumerObject, final JFrame mainFrame, final String title, final CallbackLookup<List<E>> lookup, boolean modal) {
        this.consumerObject = consumerObject;
        this.mainFrame = mainFrame;
        this.title = title;
        this.lookup = lookup;
        this.re = new RowFilterExtension<>(10000000);
        this.modal = modal;
    }

    @SuppressWarnings("serial")
    @SoftCopy
    class BindingHolder extends ListModelClass<E> { }

    @SuppressWarnings("serial")
    class BindingModel extends AModel<BindingHolder> {
        /**
         * Derived from the model's current item through the subclass's resolveDescription, and
         * bound to the detail pane.
         */
        final IProperty<String> objectDescription = this.getProperty(property -> resolveDescription(property.getCurrent()));
        final BoundedListProperty objects = this.getBoundListProperty("objects", "current", objectDescription);
        final APropertyListModel<E> objectsModel = new APropertyListModel<>(objects);
    }

    public E present(final String preFilter) {

        // preFilter must not be null, since length is called on it; an empty string keeps the
        // previous lastFilter.
        if (preFilter.length() > 0) {
            this.lastFilter = preFilter;
        }

        // Dots become dashes, so com.a.B gives com-a-B; getCanonicalName is null for anonymous and
        // local classes, and the tag is then null.
        String tag = this.getClass().getCanonicalName() == null ? null : this.getClass().getCanonicalName().replace(".", "-");
        final DefaultListView dialog = new DefaultListView(mainFrame, modal, this.title, tag);
        if (!dialog.isSizeSetFromSettings()) {
            // Used only when DefaultListView reports that no size came from its settings.
            dialog.setSize(640, 480);
        }
        TextPaneUtil.configureSyntaxTextArea(dialog.getItemDetail());

        BindingHolder holder = new BindingHolder();

        JXList itemList = dialog.getItemList();
        itemList.setCellRenderer(new LookupCellRenderer(dialog.getSearchField()::getText));
        final BindingModel bindingModel = new BindingModel();

        // Keeps the Open button enabled only while a row is selected.
        itemList.addListSelectionListener(e -> {
            E so = (E) itemList.getSelectedValue();
            dialog.getOpenButton().setEnabled(so != null);
        });

        // Starts empty so the list can be bound before the lookup delivers anything.
        holder.setObjects(Collections.EMPTY_LIST);

        // Set by any change to the search field's text, including setText from setFilter, so a
        // filter already put there is not overwritten when the objects arrive.
        final AtomicBoolean manualChange = new AtomicBoolean(false);

        dialog.getSearchField().getDocument().addDocumentListener(new DocumentListenerAdapter(() -> { manualChange.set(true); }));

        final APresenter<BindingHolder, BindingModel, DefaultListView> presenter = new APresenter<BindingHolder, BindingModel, DefaultListView>(bindingModel, dialog) {

            @Override protected void initBindings() {

                bind(itemList).to(bindingModel.objectsModel);

                bind(view.getItemDetail()).to(bindingModel.objectDescription);
                // Deferred with invokeLater so it runs after the current event, resetting the
                // caret to the top and dropping undo history for the replaced text.
                bindingModel.objectDescription.addListener(() -> SwingUtilities.invokeLater(() -> {
                    view.getItemDetail().setCaretPosition(0);
                    view.getItemDetail().discardAllEdits();
                }));
                view.getItemDetail().setSyntaxEditingStyle("text/tsql");

                itemList.setSortable(true);
                itemList.setRowFilter(re);

                view.getSearchField().setHint("Search for objects...");
                view.getSearchField().getDocument().addDocumentListener(new DocumentListenerAdapter(() -> filterText()));

                view.getOpenButton().addActionListener(a -> {
                    openObject();
                });

                // openObject is passed as the action for the search field's key handling over the
                // list.
                JListUtils.bindArrowsToFilter(view.getSearchField(), view.getItemList(), this::openObject);
            }

            private void filterText() {
                // The chained assignment makes the typed text the lastFilter that the next present
                // call restores.
                String valueAt = ALookupEditor.this.lastFilter = view.getSearchField().getText();

                String regexFromString = FilterHelper.getRegexFromString2(valueAt);
                // Keeps null items, every item while the filter is empty, and items accepted by
                // filterByText; parallelStream may call filterByText from pool threads, so
                // overrides must not rely on event-thread-only state.
                re.filterOut(model.objectsModel.getObject().parallelStream().filter(v -> {
                    if (v == null || lastFilter.length() == 0 || filterByText(v, lastFilter, regexFromString)) {
                        return true;
                    }
                    return false;
                }), null);

                itemList.setRowFilter(re);

                // Selects the first visible row when nothing is selected, so Enter or Open always
                // has a target while rows are visible.
                if (itemList.getSelectedValue() == null && itemList.getRowSorter().getViewRowCount() > 0) {
                    itemList.setSelectedIndex(0);
                }

                itemList.ensureIndexIsVisible(itemList.getSelectedIndex());
            }

            @SuppressWarnings("unchecked")
            @Override protected void afterObjectSet() {
                // A new sorter is built for each object set, tied to the objects model.
                ListSortController<APropertyListModel<E>> sorter = new ListSortController<>(model.objectsModel);
                itemList.setRowSorter(sorter);

                // Restores lastFilter only when the search field has not been changed yet, for
                // example in the synchronous path where setFilter was not called earlier.
                if (!manualChange.get()) {
                    setFilter(view);
                }

                // Runs even if setFilter changed nothing, so the list matches the current search
                // text right after the objects arrive.
                filterText();

                view.getItemDetail().setCaretPosition(0);
            }

            private void openObject() {

                // Does nothing while the filter hides every row.
                if (itemList.getRowSorter().getViewRowCount() == 0) {
                    return;
                }

                E selectedItem = getSelectedItem();

                if (selectedItem == null) {
                    return;
                }

                re.hit(selectedItem);

                ALookupEditor.this.consumerObject.accept(selectedItem);

                // A non-modal dialog stays open so more items can be opened.
                if (modal) {
                    view.setVisible(false);
                    view.dispose();
                }
            }

            @SuppressWarnings("unchecked")
            private E getSelectedItem() {
                return (E) model.objectsModel.getSelectedItem();
            }
        };

        // Set when the callback delivers results; the shared lock stops the else branch below from
        // showing the busy label after the list has already arrived.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        CancellableConsumer<List<E>> callback = new CancellableConsumer<List<E>>(c -> SwingUtilities.invokeLater(() -> {
            synchronized (cancelled) {
                cancelled.set(true);

                dialog.getBusyLabel().setBusy(false);
                dialog.getBusyLabel().setVisible(false);

                holder.setObjects(c);
                presenter.setObject(holder);
            }
        }));

        // A true result sets the holder at once; otherwise the busy label shows and the search
        // field is filled from lastFilter until the callback runs.
        if (lookup.apply(callback)) {
            presenter.setObject(holder);
        } else {
            synchronized (cancelled) {
                if (!cancelled.get()) {
                    dialog.getBusyLabel().setText("Loading objects");
                    dialog.getBusyLabel().setVisible(true);
                    dialog.getBusyLabel().setBusy(true);

                    setFilter(dialog);
                }
            }
        }

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
            }
        });

        dialog.setVisible(true);

        // Returns whatever item the model has selected when setVisible returns.
        return (E) presenter.getModel().objectsModel.getSelectedItem();
    }

    private void setFilter(DefaultListView view) {
        // (?s) lets the dot match line breaks, so any \n or \r anywhere, as in "a\nb", keeps a
        // multi-line filter out of the single-line field; selectAll runs either way so typing
        // replaces the text.
        if (!this.lastFilter.matches("(?s).*[\n\r].*")) {
            view.getSearchField().setText(this.lastFilter);
        }
        view.getSearchField().selectAll();
    }

    /**
     * The default matches the item's whole string value against the regex and ignores filterText;
     * the caller never passes a null object.
     */
    protected boolean filterByText(final E object, final String filterText, final String regexFromString) {
        return getStringValue(object).matches(regexFromString);
    }

    protected abstract String resolveDescription(E current);

    /**
     * An ILabel's label is preferred over toString; null gives null.
     */
    protected String getStringValue(final E object) {
        if (object == null) {
            return null;
        }
        if (object instanceof ILabel) {
            return ((ILabel) object).getLabel();
        }
        return object.toString();
    }

    /**
     * Takes the consumer that will receive the list; present treats a true result as a signal to
     * set the holder right away.
     */
    static public interface CallbackLookup<E> extends ThrowingFunction<ThrowingConsumer<E>, Boolean> {
    }

    @SuppressWarnings("serial")
    class LookupCellRenderer extends DefaultListCellRenderer {

        /**
         * Read at paint time, so rendering always uses the search field's current text.
         */
        private final Supplier<String> filterSupplier;

        /**
         * Cache of the HighlightingFilter for the last filter string, so repaints with unchanged
         * text reuse it instead of building a new one per cell.
         */
        HighlightingFilter prev;
        String prevString;

        public LookupCellRenderer(Supplier<String> filterSupplier) {
            this.filterSupplier = filterSupplier;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            label.setBorder(DEFAULT_BORDER);

            if (value != null) {
                @SuppressWarnings("unchecked")
                final E sl = (E) value;
                String name = getStringValue(sl);

                String filter = filterSupplier.get();
                // Highlighting applies only when the filter is non-empty and the filter extension
                // reports a filtered count below 100.
                boolean filterActive = re.getFilteredCount() < 100 && filter.length() > 0;
                if (filterActive) {
                    if (!filter.equals(this.prevString)) {
                        this.prev = new HighlightingFilter(filter);
                        this.prevString = filter;
                    }

                    name = this.prev.highlight(name);
                }

                if (filterActive) {
                    // Only the highlighted text is wrapped in html; plain names are set as they
                    // are, so characters such as < show literally.
                    label.setText("<html>" + name + "</html>");
                } else {
                    label.setText(name);
                }

                if (sl instanceof IIcon) {
                    String icon = ((IIcon) sl).getIcon();
                    if (icon != null) {
                        label.setIcon(IconUtils.getSmallIcon(icon));
                    }
                }
            }
            return label;
        }
    }



}
