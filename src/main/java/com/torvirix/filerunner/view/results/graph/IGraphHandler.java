/*
 * Contract for a component that builds settings and a chart for one result set in a GraphView. Its
 * defaults cover refusing a result set, showing an error, confirming large graphs and listing
 * columns. Handlers are Closeable so their owner can release them.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.IResultSetTable;

import java.awt.BorderLayout;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public interface IGraphHandler extends Closeable {

	default boolean canHandle(GraphResult graphResultSet) {
		return true;
	}

	/**
	 * Replaces all content with a single error label; the NORTH constraint only works on a
	 * BorderLayout panel. revalidate and repaint make the change show at once.
	 */
	default void displayError(JPanel panel, String message) {
		panel.removeAll();
		panel.add(new JLabel(message, IconUtils.getSmallIcon("error.png"), JLabel.LEFT), BorderLayout.NORTH);
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Asks for confirmation from 10,000 rows up. Only the first option, "Generate graph", returns
	 * true; closing the dialog gives -1, which also cancels.
	 */
	default boolean okToGraph(GraphResult resultSetChosen, JComponent mainComponent) {
		if (resultSetChosen.getResultSet().getRowCount() >= 10_000) {
			int open = JOptionPane.showOptionDialog(mainComponent, "Do you really want to graph " + resultSetChosen.getResultSet().getRowCount() + " rows?", "Confirm graph", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, new String[] { "Generate graph", "Cancel" }, "Generate graph");
			if (open != 0) {
				return false;
			}
		}
		return true;
	}

	void present(GraphView view, GraphType graphType, List<GraphResult> results, GraphResult resultSetChosen, boolean draw);

	/**
	 * Lists every column whatever its type, unlike AGraphManager.getColumns with onlyNumbers.
	 */
	default List<TextListItem<Integer>> getColumns(IResultSetTable m) {
		List<TextListItem<Integer>> cols = new ArrayList<>();
		for (int i = 0; i < m.getColumnCount(); i++) {
			cols.add(new TextListItem<>(i, m.getColumnName(i)));
		}
		return cols;
	}
}
