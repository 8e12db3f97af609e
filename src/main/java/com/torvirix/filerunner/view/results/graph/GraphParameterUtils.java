/*
 * Helpers that add a labelled combo-box row to a settings container and return the Binder
 * presenter used to read the choice. Each row is a BorderLayout panel with a fixed-width label on
 * the left and the combo filling the rest.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.core.TextListItem;
import com.siggemannen.binding.Binder;
import com.siggemannen.core.ListUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GraphParameterUtils {

	public static Binder.Presenter<TextListItem<Integer>> addColumnCombo(Container container, String label, List<TextListItem<Integer>> columns, boolean addEmpty) {
		JComboBox<TextListItem<Integer>> jComboBox = new JComboBox<TextListItem<Integer>>();
		jComboBox.setRenderer(new LabelledCellRenderer());
		Binder.Presenter<TextListItem<Integer>> xPres = Binder.bindToCombo(jComboBox, addEmpty ? ListUtils.insert(columns, IGraphSetting.EMPTY_VALUE) : columns);

		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout(10, 0));

		JLabel jLabel = new JLabel(label + ": ");
		// A fixed width of 56 px keeps combos aligned across rows even when label lengths differ.
		jLabel.setPreferredSize(new Dimension(56, 14));
		jp.add(jLabel, BorderLayout.WEST);
		jp.add(jComboBox, BorderLayout.CENTER);

		container.add(jp);
		return xPres;
	}

	/**
	 * Generic variant for any item list; it differs from the column variant only by its 30 px gap
	 * and by having no empty choice.
	 */
	public static <E> Binder.Presenter<E> addColumnCombo(Container container, String label, List<E> columns) {
		JComboBox<E> jComboBox = new JComboBox<>();
		jComboBox.setRenderer(new LabelledCellRenderer());
		Binder.Presenter<E> xPres = Binder.bindToCombo(jComboBox, columns);

		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout(30, 0));

		JLabel jLabel = new JLabel(label + ": ");
		jLabel.setPreferredSize(new Dimension(56, 14));
		jp.add(jLabel, BorderLayout.WEST);
		jp.add(jComboBox, BorderLayout.CENTER);

		container.add(jp);
		return xPres;
	}

}
