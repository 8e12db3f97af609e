package com.torvirix.filerunner.view.changedb;

import com.torvirix.filerunner.view.core.HintTextField;
import com.siggemannen.binding.AView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXList;

/**
 * Panel of the "Change database" dialog: a filter field above the filtered database list, and an
 * OK button below. The presenter puts it in a dialog and wires the fields.
 */
public class ChangeDatabaseView extends AView {

	HintTextField filterText;
	JXList filterList;
	JButton okButton;

	public ChangeDatabaseView() {
		initComponents();
	}

	private void initComponents() {
		filterText = new HintTextField("Filter on database or server...");
		filterList = new JXList();
		okButton = new JButton("OK");

		filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane listScroll = new JScrollPane(filterList);
		listScroll.setPreferredSize(new Dimension(420, 320));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);

		setLayout(new BorderLayout(0, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(filterText, BorderLayout.NORTH);
		add(listScroll, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}
}
