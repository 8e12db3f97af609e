/*
 * An editor shown in a tab: its editor component, its outer component, its text, and a resync
 * before deletion.
 */
package com.torvirix.filerunner.view.tabs;

import javax.swing.JComponent;

public interface ITabEditor<E> {
    E getEditorComponent();

    JComponent getMainComponent();

    String getData();

    TabContent resyncElementBeforeDelete(TabContent tc);
}
