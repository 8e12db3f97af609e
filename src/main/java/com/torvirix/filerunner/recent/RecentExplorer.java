/*
 * Shows a dialog of recently opened files, fed from the storer that RecentMenuHandler supplies,
 * and passes the chosen files to the injected consumer. present fills the list model with a first
 * batch of up to MAX_ITEMS items. It then appends further batches each time the user scrolls to
 * the bottom, until a short batch arrives. Typing in the search field turns the text into a regex
 * through FilterHelper and refilters the rows through re. The itemsFull flag and re are the fields
 * shared by present, the scroll listener and filterFromText.
 */
package com.torvirix.filerunner.recent;

import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.DocumentListenerAdapter;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.core.StoreItem;
import com.torvirix.filerunner.view.DefaultListView;
import com.torvirix.filerunner.view.core.JListUtils;
import com.torvirix.filerunner.view.core.RowFilterExtension;
import com.torvirix.filerunner.view.menu.RecentMenuHandler;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.sort.ListSortController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RecentExplorer {
    
    /**
     * Batch size asked of the storer per listing; a first batch smaller than this means scrolling
     * will load nothing more.
     */
    private static final int MAX_ITEMS = 100;

    private final JFrame mainFrame;
    private final Consumer<File> fileConsumer;
    private final RecentMenuHandler handler;
    /**
     * One object serves as both the comparator for column 0, ordering by StoreItem time, and the
     * list's row filter, which filterOut refreshes.
     */
    private final RowFilterExtension<StoreItem<File>> re = new RowFilterExtension<>(500, Comparator.comparing(StoreItem::getTime));
    /**
     * Becomes true once a batch comes back short, which stops the scroll listener from asking the
     * storer for more.
     */
    private boolean itemsFull;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RecentExplorer.class);

    @Inject
    public RecentExplorer(@Named("mainFrame") JFrame mainFrame, Consumer<File> fileConsumer, RecentMenuHandler handler) {
        this.mainFrame = mainFrame;
        this.fileConsumer = fileConsumer;
        this.handler = handler;
    }

    public void present() {

        // The key is the canonical class name with dots turned into dashes, e.g.
        // com-torvirix-filerunner-recent-RecentExplorer.
        DefaultListView jem = new DefaultListView(mainFrame, true, "Recent files", getClass().getCanonicalName().replace(".", "-"));
        // Reset before the first listing. The scroll listener later calls listItems again with an
        // equal filter and appends whatever comes back, so which items a repeat call returns is up
        // to the storer.
        ItemStorer<File, RecentFilter> itemStorer = handler.getStorer();
        itemStorer.resetItems();
        jem.setTextVisible(false);

        List<StoreItem<File>> items = itemStorer.listItems(getFilter());
        // Example: 40 items on the first call give true and switch off loading on scroll; exactly
        // 100 give false and leave it on.
        itemsFull = items.size() < MAX_ITEMS;
        JXList itemList = jem.getItemList();
        itemList.setSortable(true);
        itemList.setDoubleBuffered(true);

        DefaultListModel<StoreItem<File>> dlm = new DefaultListModel<>();
        for (StoreItem<File> file : items) {
            dlm.addElement(file);
        }
        itemList.setModel(dlm);

        // Set renderer
        itemList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel jl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                StoreItem<File> file =  (StoreItem<File>) value;
                if (file != null) {
                    // The label becomes HTML showing the formatted time, a dash and the file, with
                    // non-breaking spaces around the dash; a null value keeps the default text.
                    StringBuilder sb = new StringBuilder("<html>&nbsp;")
                            .append(DateUtils.formatLocalDate(file.getTime(), true))
                            .append("&nbsp;-&nbsp;").append(file.getItem());
                    jl.setText(sb.toString());
                }
                return jl;
            }
        });

        // Scroll load more
        LOGGER.debug("items full: {}", itemsFull);
        BoundedRangeModel scrollModel = jem.getListScrollPane().getVerticalScrollBar().getModel();
        scrollModel.addChangeListener(e -> {
            if (itemsFull == false && scrollModel.getValueIsAdjusting() == false) {
                // Bottom means value plus extent has reached maximum, for instance 400 + 100 >=
                // 500. The value above 0 rules out a list that has never scrolled, such as one
                // that fits without scrolling.
                boolean reachedBottom = (scrollModel.getValue() + scrollModel.getExtent() >= scrollModel.getMaximum()) & (scrollModel.getValue() > 0);
                if (reachedBottom) {
                    LOGGER.debug("In scroll");
                    List<StoreItem<File>> listItems = itemStorer.listItems(getFilter());
                    // A batch under 100 items, an empty one included, is treated as the last, so
                    // later scrolls load nothing.
                    if (listItems.size() < 100 || listItems.size() == 0) {
                        LOGGER.debug("In scroll: full, items {}", listItems.size());
                        itemsFull = true;
                    }
                    for (StoreItem<File> item : listItems) {
                        dlm.addElement(item);
                    }
                    // Reapplies the current search to the grown model with scrollTo false, so the
                    // view does not jump to the selection while the user reads.
                    filterFromText(jem, false);
                }
            }
        });

        jem.getOpenButton().addActionListener(al -> {
            chooseFile(itemList);
        });

        // The runnable given here opens the current selection, the same action as the Open button.
        JListUtils.bindArrowsToFilter(jem.getSearchField(), itemList, () -> {
            chooseFile(itemList);
        });

        ListSortController sorter = new ListSortController(dlm);
        sorter.setComparator(0, re);
        itemList.setRowSorter(sorter);
        // Descending on column 0 with the time comparator puts the largest time first.
        sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
        sorter.sort();

        // Bind filter
        jem.getSearchField().getDocument().addDocumentListener(new DocumentListenerAdapter(() -> filterFromText(jem)));
        // Runs once before any typing so a row filter is installed and the first visible row is
        // selected.
        filterFromText(jem);

        jem.getItemDetail().setText("No preview available");
        jem.getItemDetail().setEditable(false);

        // The focus request is queued as a later event rather than called directly, so it runs
        // after setVisible has been reached.
        SwingUtilities.invokeLater(() -> jem.getSearchField().requestFocusInWindow());
        jem.setVisible(true);
    }
    
    private RecentFilter getFilter() {
        return RecentFilter.create().setOnlyLastFile(true).setMaxItems(MAX_ITEMS);
    }

    private void filterFromText(DefaultListView view) {
        filterFromText(view, true);
    }

    /**
     * Rebuilds the row filter from the search text. The scroll listener passes false so that
     * appending a batch leaves the viewport where it is.
     */
    private void filterFromText(DefaultListView view, boolean scrollTo) {
        String text = view.getSearchField().getText();
        String regexFromString = FilterHelper.getRegexFromString2(text);
        JXList itemList = view.getItemList();
        StoreItem<File> sd = getSelectedItem(itemList);
        // The selection is kept in sd only when it exists and its path fails the regex, so
        // filterOut receives the matches plus only a selected item the text would hide.
        if (sd == null || sd.getItem().getAbsolutePath().matches(regexFromString)) {
            sd = null;
        }
        DefaultListModel<StoreItem<File>> dlm = (DefaultListModel<StoreItem<File>>) itemList.getModel();
        Enumeration<StoreItem<File>> en = (Enumeration<StoreItem<File>>) dlm.elements();
        // The model's elements are streamed in order with nulls dropped. With empty text every
        // item passes; otherwise the absolute path must match the whole regex, because
        // String.matches anchors both ends.
        re.filterOut(StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                        Iterators.forEnumeration(en), Spliterator.ORDERED
                ), false).filter(v -> v != null && (text.length() == 0 || v.getItem().getAbsolutePath().matches(regexFromString))), sd);
        itemList.setRowFilter(re);

        // Keeps a selection whenever rows are visible, so the Open button and the search callback
        // have an item to act on.
        if (itemList.getSelectedValue() == null && itemList.getRowSorter().getViewRowCount() > 0) {
            itemList.setSelectedIndex(0);
        }
        if (scrollTo) {
            itemList.ensureIndexIsVisible(itemList.getSelectedIndex());
        }
    }

    private StoreItem<File> getSelectedItem(JList list) {
        return  (StoreItem<File>) list.getSelectedValue();
    }

    private void chooseFile(JList list) {
        List elements;
        // JXList reads its selection through getSelectedValues and a plain JList through
        // getSelectedValuesList. Either way, the file of each non-null entry goes to the consumer.
        if (list instanceof JXList) {
            elements = Arrays.asList(((JXList) list).getSelectedValues());
        } else {
            elements = list.getSelectedValuesList();
        }
        for (Object file : elements) {
            if (file != null) {
                fileConsumer.accept((File) ((StoreItem<File>) file).getItem());
            }
        }
    }

}
