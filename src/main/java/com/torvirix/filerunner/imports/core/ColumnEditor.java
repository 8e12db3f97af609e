/*
 * Edits a table cell as an editable combo box that offers six ColumnType choices and also accepts
 * free text. Each time editing starts, getTableCellEditorComponent rebuilds the choice list and
 * preselects the cell's Column type. The renderer shows each ColumnType by its type string in
 * blue, and the inner editor keeps the typed text and the combo selection in step.
 * getCellEditorValue then returns the combo's selected item, which is either a ColumnType or a
 * typed String.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.filerunner.core.DocumentListenerAdapter;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.TableCellEditor;

import org.jdesktop.swingx.renderer.DefaultListRenderer;

public class ColumnEditor extends AbstractCellEditor

	implements TableCellEditor
{

	private final JComboBox jc = new JComboBox();

	public ColumnEditor()
	{
		// Marks the combo as a table cell editor so the look and feel can adapt its behaviour to
		// table editing.
		jc.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);

		jc.setRenderer(new DefaultListRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				JLabel jl = (JLabel) super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				if (value instanceof String)
				{
					jl.setText((String) value);
				}
				else if (value instanceof ColumnType)
				{
					jl.setText(((ColumnType) value).getType().toString());
					jl.setForeground(Color.BLUE);
				}
				return jl;
			}
		});

		jc.setEditor(new BasicComboBoxEditorExtension());

	}

	@Override
	public Object getCellEditorValue()
	{
		return jc.getSelectedItem();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column)
	{

		// Editable must be set before selecting, because an editable combo accepts a selected item
		// that is not in its list, such as a native type.
		jc.setEditable(true);
		Vector v = new Vector();
		v.add(ColumnType.TEXT);
		v.add(ColumnType.INT);
		v.add(ColumnType.FLOAT);
		v.add(ColumnType.LONG);
		v.add(ColumnType.DATETIME);
		v.add(ColumnType.VARBINARY);
		jc.setModel(new DefaultComboBoxModel(v));
		if (value instanceof Column)
		{
			Column c = (Column) value;
			// The standard type wins, and the native type is used only when no standard type is
			// present. With neither, the new model's first item, TEXT, stays selected.
			if (c.getStandardType().isPresent())
				jc.setSelectedItem(c.getStandardType().get());
			else if (c.getNativeType().isPresent())
				jc.setSelectedItem(c.getNativeType().get());
		}
		return jc;

	}

	private final class BasicComboBoxEditorExtension extends BasicComboBoxEditor
	{
		private Object lastItem = null;

		/**
		 * True while setItem writes text, so the document listener does not push that text back
		 * into the combo and start a loop.
		 */
		private boolean settingFromCombo = false;

		BasicComboBoxEditorExtension()
		{
			// Every text change records the text as lastItem and, when the change comes from
			// typing rather than setItem, selects it in the combo.
			editor.getDocument().addDocumentListener(new DocumentListenerAdapter(() -> {
				lastItem = editor.getText();
				if (!settingFromCombo)
				{
					jc.setSelectedItem(lastItem);
				}
			}));
		}

		@Override
		public void setItem(Object anObject)
		{
			if (anObject instanceof ColumnType)
			{
				settingFromCombo = true;
				editor.setText(((ColumnType) anObject).getType().toString());
				settingFromCombo = false;
			}
			else if (anObject != null && !anObject.toString().equals(editor.getText()))
			{
				editor.setText(anObject.toString());
			}
			// lastItem ends as the object itself, so a chosen ColumnType is returned by getItem
			// rather than its text.
			lastItem = anObject;
		}

		@Override
		public Object getItem()
		{
			return lastItem;
		}
	}
}
