/*
 * Moves a tab's text out of the TabContent into a NoHeapDB store when the tab is kept for later
 * restore, and puts it back when the tab is restored. Entries are keyed by the tab id. Each method
 * acts only while storeInited is true. Errors are printed rather than thrown, and the tab is
 * returned either way.
 */
package com.torvirix.filerunner.view.tabs;

import com.alluretechnology.noheapdb.DataStore;
import com.alluretechnology.noheapdb.NoHeapDB;
import com.torvirix.filerunner.core.MiscUtils;
import com.torvirix.filerunner.core.ResurrectionDecorator;

import java.nio.charset.StandardCharsets;

public class TabContentOffloader implements ResurrectionDecorator<TabContent> {

    private static final String TABCONTENTS = "TabContents";
    /**
     * Static, so every offloader instance uses the same database and store.
     */
    private static final NoHeapDB db = new NoHeapDB("db");
    private boolean storeInited = false;

    public TabContentOffloader() {
        try {
            db.createStore(TABCONTENTS, DataStore.Storage.IN_MEMORY, 20);
            this.storeInited = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public TabContent decorateFromRestore(final TabContent el) {
        if (storeInited) {
            MiscUtils.printNow(new StringBuilder("Restoring ").append(el).toString());
            final byte[] data = db.getStore(TABCONTENTS).getBytes(getIdFromContent(el));
            try {
                // When no bytes are stored, the content is left unchanged.
                if (data != null) {
                    final String b = new String(data, StandardCharsets.UTF_8);
                    el.setContent(b);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The entry is removed after reading, so each stored copy is restored once.
            clear(el);
        }
        return el;
    }

    @Override
    public TabContent decorateToRestore(final TabContent el) {
        // Empty text is not stored; otherwise it is written as UTF-8 and the tab's content is set
        // to "".
        if (storeInited && el.getContent().length() > 0) {
            MiscUtils.printNow(new StringBuilder("To restore ").append(el).toString());
            try {
                final byte[] data = el.getContent().getBytes(StandardCharsets.UTF_8);
                db.getStore(TABCONTENTS).putBytes(getIdFromContent(el), data);
                el.setContent("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return el;
    }

    @Override
    public void clear(final TabContent el) {
        if (storeInited) {
            MiscUtils.printNow(new StringBuilder("Removin' ").append(el).toString());
            try {
                MiscUtils.printNow(new StringBuilder("").append(db.getStore(TABCONTENTS).remove(getIdFromContent(el))).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getIdFromContent(final TabContent el) {
        // Example: id 7 gives the key TabContent7.
        return new StringBuilder("TabContent").append(el.getId()).toString();
    }
}
