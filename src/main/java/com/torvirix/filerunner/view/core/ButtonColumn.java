package com.torvirix.filerunner.view.core;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows the cells of one table column as buttons labelled with the cell value. A click runs the
 * action with the model row index as action command, for example "3". The column's cells must be
 * editable in the table model, since the click goes through the cell editor.
 */
@SuppressWarnings("serial")
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener, MouseListener {

	private final JTable table;
	private final Action action;
	private final JButton renderButton = new JButton();
	private final JButton editButton = new JButton();
	private Object editorValue;
	/**
	 * True from a press that started editing this column until the release, so a press dragged
	 * off the button ends the edit without running the action.
	 */
	private boolean pressedInEditor;

	public ButtonColumn(final JTable table, final Action action, final int column) {
		this.table = table;
		this.action = action;

		editButton.setFocusPainted(false);
		editButton.addActionListener(this);

		final TableColumn tableColumn = table.getColumnModel().getColumn(column);
		tableColumn.setCellRenderer(this);
		tableColumn.setCellEditor(this);
		table.addMouseListener(this);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		if (isSelected) {
			renderButton.setForeground(table.getSelectionForeground());
			renderButton.setBackground(table.getSelectionBackground());
		} else {
			renderButton.setForeground(table.getForeground());
			renderButton.setBackground(UIManager.getColor("Button.background"));
		}
		renderButton.setText(value == null ? "" : value.toString());
		return renderButton;
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
		editButton.setText(value == null ? "" : value.toString());
		editorValue = value;
		return editButton;
	}

	@Override
	public Object getCellEditorValue() {
		return editorValue;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final int modelRow = table.convertRowIndexToModel(table.getEditingRow());
		fireEditingStopped();
		action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(modelRow)));
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		if (table.isEditing() && table.getCellEditor() == this) {
			pressedInEditor = true;
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		if (pressedInEditor && table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		pressedInEditor = false;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}
}
