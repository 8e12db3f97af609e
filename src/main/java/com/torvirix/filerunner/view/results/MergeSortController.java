package com.torvirix.filerunner.view.results;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.sort.DefaultSortController;

/**
 * Base of the result table sorters: a SwingX sort controller, so JXTable's sort order cycle,
 * string values and column control apply to it. Subclasses install the model wrapper in setModel
 * and keep cachedModelRowCount in step with the model.
 */
public abstract class MergeSortController<M extends TableModel> extends DefaultSortController<M> {

    /**
     * With sortsOnUpdates false, rows added or changed while a result is loading keep their place
     * until the next sort.
     */
    public MergeSortController(boolean sortsOnUpdates) {
        super();
        setSortsOnUpdates(sortsOnUpdates);
    }

    public abstract void setModel(M model);
}
