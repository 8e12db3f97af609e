/*
 * A panel whose centre is one tabbed pane for results; refresh only marks the panel invalid so it
 * is laid out again.
 */
package com.torvirix.filerunner.view.results;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class InlineResultView extends JPanel implements IResultView {
    JTabbedPane view;
    public InlineResultView() {
        this.setLayout(new BorderLayout());
        view = new JTabbedPane();
        add(view, BorderLayout.CENTER);

    }

    public JTabbedPane getView() {
        return view;
    }

    @Override
    public void refresh() {
        this.invalidate();
    }

}
