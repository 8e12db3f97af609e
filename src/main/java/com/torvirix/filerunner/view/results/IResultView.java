/*
 * Exposes the tabbed pane that holds results and a refresh call.
 */
package com.torvirix.filerunner.view.results;

import javax.swing.JTabbedPane;

public interface IResultView {
    JTabbedPane getView();
    void refresh();
}
