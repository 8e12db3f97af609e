/*
 * Shows a dialog for picking a snippet to insert: a search field above a list, and below them a
 * T-SQL syntax area with Insert and Close buttons. The constructor builds the components and wires
 * both buttons to set a return status on the dialog and hide it. present then builds that dialog
 * around this panel, shows it and turns the status into a boolean. present must run before either
 * button is clicked, because their listeners use the dialog field it assigns.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.HintTextField;
import com.siggemannen.binding.AView;
import com.siggemannen.view.ADialogView;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jdesktop.swingx.JXList;

public class SnippetView extends AView {

	/**
	 * Reassigned by every present call and disposed at its end; the button listeners read it at
	 * click time, so they act on the latest dialog.
	 */
	private ADialogView jd;
	JButton closeButton;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JScrollPane jScrollPane1;
	JButton openButton;
	private RTextScrollPane rTextScrollPane1;
	HintTextField searchField;
	JXList snippetList;
	RSyntaxTextArea snippetText;

	public SnippetView() {
		initComponents();
		// Status 0 means closed without inserting, and hiding the dialog is what lets present
		// continue past setVisible.
		closeButton.addActionListener(l -> {
			jd.setReturnStatus(0);
			jd.setVisible(false);
		});
		openButton.addActionListener(l -> {
			jd.setReturnStatus(1);
			jd.setVisible(false);
		});
	}

	public boolean present(JFrame mainFrame) {
		// A new dialog is built on each call, so only this panel's own components carry over
		// between presentations.
		jd = new DialogView(mainFrame, "Insert snippet", true);
		jd.add(this);
		jd.pack();
		jd.centerOnCorrectScreen(mainFrame);
		// Set on each call before the dialog is shown, so the snippet text is highlighted as
		// T-SQL.
		snippetText.setSyntaxEditingStyle("text/tsql");
		// Enter in the dialog presses Insert, which gives status 1.
		jd.getRootPane().setDefaultButton(openButton);
		// A modal Swing dialog blocks here until a button hides it, and the status read below
		// depends on that.
		jd.setVisible(true);

		// Only status 1 counts as inserted; 0 from Close, or any other status left on the dialog,
		// gives false.
		boolean inserted = jd.getReturnStatus() == 1;
		jd.dispose();
		return inserted;

	}


	@SuppressWarnings("unchecked") 
	private void initComponents() {


        searchField = new HintTextField();
		jScrollPane1 = new JScrollPane();
		snippetList = new JXList();
		jPanel2 = new JPanel();
		rTextScrollPane1 = new org.fife.ui.rtextarea.RTextScrollPane();
		snippetText = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
		jPanel3 = new JPanel();
		openButton = new JButton();
		closeButton = new JButton();

		setLayout(new java.awt.BorderLayout());

		add(searchField, BorderLayout.PAGE_START);

		jScrollPane1.setViewportView(snippetList);

		add(jScrollPane1, java.awt.BorderLayout.CENTER);

		snippetText.setColumns(20);
		snippetText.setRows(5);
		rTextScrollPane1.setViewportView(snippetText);

		openButton.setText("Insert snippet");


		closeButton.setText("Close");

		javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		// The container gap before the buttons can stretch from a preferred 349 up to
		// Short.MAX_VALUE, so both buttons stay pinned to the right edge, Insert before Close.
		jPanel3Layout.setHorizontalGroup(
				jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
						.addContainerGap(349, Short.MAX_VALUE)
						.addComponent(openButton)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(closeButton)
						.addContainerGap())
				);
		jPanel3Layout.setVerticalGroup(
				jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
						.addGap(0, 0, 0)
						.addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(openButton)
								.addComponent(closeButton))
						.addGap(0, 0, 0))
				);

		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
				jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(rTextScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				);
		// The syntax area is held at exactly 188 pixels high, since its minimum and maximum both
		// resolve to its preferred 188, and the button row follows with no gap beneath it.
		jPanel2Layout.setVerticalGroup(
				jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addComponent(rTextScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 188, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(0, 0, 0))
				);

		// The search field sits at the top and the list fills the spare space in the centre, with
		// the preview and buttons at the bottom.
		add(jPanel2, java.awt.BorderLayout.PAGE_END);


	}


}
