/*
 * A table cell editor for string values: an inline text area sits next to a "..." button, and the
 * button opens a larger syntax-highlighting dialog for the same text. The outer editor owns the
 * text area and the nullSet and editingComp flags, and the inner EditPanel's listeners read and
 * write all of them. The table gets back either the text area's content, or null if a null was
 * loaded or chosen and nothing was typed afterwards. Closing the dialog ends editing, with
 * stopCellEditing after the OK action and cancelCellEditing on any other close.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.core.DocumentListenerAdapter;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.results.ResultSetEditableTableRenderer;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class AdvancedStringEditor extends AbstractCellEditor implements javax.swing.table.TableCellEditor {

	private final JButton BUTTON = new JButton();
	final JTextArea field = new JTextArea();
	private final EditPanel panel = new EditPanel(field,BUTTON);
	private final boolean nullAllowed;

	/**
	 * True while the cell stands for null rather than for an empty string; any change to the text
	 * area's document clears it through the listener added in the constructor.
	 */
	boolean nullSet = false;



	/**
	 * Set by a mouse release in the text area or on the button. The button's dialog action does
	 * nothing until it is set, and stopCellEditing resets it.
	 */
	private boolean editingComp;
	private final ResultSetEditableTableRenderer rr;

	public AdvancedStringEditor(boolean nullAllowed, ResultSetEditableTableRenderer rr){
		this.nullAllowed = nullAllowed;
		this.rr = rr;
		field.getDocument().addDocumentListener(new DocumentListenerAdapter(()->{nullSet = false;}));
	}

	@Override
	public boolean stopCellEditing() {
		editingComp = false;
		// The next edit session starts with the button disabled until the mouse is released in the
		// text area.
		BUTTON.setEnabled(false);
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		return nullSet ? null : field.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, final Object value, boolean isSelected, int row, int column) {
		// setText fires the document listener, which clears nullSet, so the flag is assigned after
		// the text; in the other order a null value would read back as text.
		field.setText(value != null ? value.toString() : null);
		nullSet = value == null;
		// Deferred so the focus request runs after the table has added the returned panel to its
		// hierarchy.
		SwingUtilities.invokeLater(panel.lookupComponent::requestFocusInWindow);
		// Copies the renderer's font so the text keeps the look the cell had before editing.
		field.setFont(rr.getFont());
		return panel;
	}


	public class EditPanel extends JPanel{

		private final JComponent lookupComponent;

		public EditPanel(JComponent c, JButton b) {
			this.lookupComponent = c;
			setLayout(new BorderLayout());
			final JScrollPane pane = new JScrollPane(c);
			pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			add(pane,BorderLayout.CENTER);

			add(b,BorderLayout.EAST);
			b.setEnabled(false);
			b.setFocusable(false);
			b.setText("...");

			c.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					editingComp = true;
					b.setEnabled(true);
					super.mouseReleased(e);
				}
			});
			b.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					// A release on the button before editing has started is consumed so later
					// listeners skip it; in every case the release enables the button and marks
					// editing as started.
					if (!editingComp){
						e.consume();
					}
					b.setEnabled(true);
					editingComp = true;
					super.mouseReleased(e);
				}
			});

			b.addActionListener(event -> {
				if (!editingComp){
					return;
				}
				// Unless a size was restored from settings, the modeless dialog opens at 600 by
				// 480.
				final JMemoryDialog jem = new JMemoryDialog(null,"Edit value",false, "editPanel");
				if (!jem.isSizeSetFromSettings()){
					jem.setSize(new Dimension(600,480));
				}
				jem.centerOnCorrectScreen(null);

				final RSyntaxTextArea rx = new RSQLSyntaxTextArea(field.getText(),"text");
				final RTextScrollPane rtxp = new RTextScrollPane(rx);
				rtxp.setViewportView(rx);
				rtxp.setPreferredSize(new Dimension(200, 300));
				// Clears the undo history so that loading the cell text is not itself an undoable
				// edit.
				rx.discardAllEdits();
				jem.getContentPane().add(rtxp);
				rx.setCaretPosition(0);
				TextPaneUtil.configureSyntaxTextArea(rx);
				final JPanel jp = new JPanel();
				if (nullAllowed){
					JButton nullButton = new JButton("Set value to null");
					jp.add(nullButton);
					nullButton.addActionListener(nullEvent->{
						// setText(null) fires the document listener that clears nullSet, so
						// nullSet is set true only afterwards; stopCellEditing then makes
						// getCellEditorValue return null.
						field.setText(null);
						nullSet = true;
						jem.dispose();
						stopCellEditing();
					});
				}

				final JButton ok = new JButton("Save changes");
				jem.getRootPane().setDefaultButton(ok);
				ok.setIcon(IconUtils.getSmallIcon("save.png"));

				final JButton discard = new JButton("Discard");
				jp.add(ok);
				jp.add(discard);
				jem.getContentPane().add(jp, BorderLayout.SOUTH);
				jem.addCancelAction(discard);
				jem.addOKAction(ok);

				// Any close other than the OK action, including the window's close box, cancels
				// editing and keeps the field's text unchanged.
				jem.addWindowListener(new WindowAdapter(){
					@Override
					public void windowClosed(WindowEvent e) {
						// return status 1: closed through the OK action
						if (jem.getReturnStatus() == 1){
							// The dialog text replaces the field text, so a cell that was null now
							// holds the edited string, even if it is empty.
							field.setText(rx.getText());
							nullSet = false;
							stopCellEditing();
						} else {
							cancelCellEditing();
						}
					}
				});
				jem.setVisible(true);
			});

		}

		/**
		 * lookupComponent is still null while the JPanel constructor runs, and that constructor
		 * can call these overrides, which is why each one checks for null. After construction,
		 * fonts, colors and borders that the table sets on the panel go to the text area instead.
		 */
		@Override
		public void setFont(Font f) {
			if (lookupComponent != null) lookupComponent.setFont(f);
		}

		@Override
		public Font getFont() {
			return lookupComponent == null ? null : lookupComponent.getFont();
		}

		@Override
		public void setBackground(Color c) {
			if (lookupComponent != null) lookupComponent.setBackground(c);
		}

		@Override
		public Color getBackground() {
			return lookupComponent == null ? null : lookupComponent.getBackground();
		}

		@Override
		public void setForeground(Color c) {
			if (lookupComponent != null) lookupComponent.setForeground(c);
		}

		@Override
		public Color getForeground() {
			return lookupComponent == null ? null : lookupComponent.getForeground();
		}

		@Override
		public void setBorder(Border b) {
			if (lookupComponent != null) lookupComponent.setBorder(b);
		}

		@Override
		public Border getBorder() {
			return lookupComponent == null ? null : lookupComponent.getBorder();
		}
	}
}
