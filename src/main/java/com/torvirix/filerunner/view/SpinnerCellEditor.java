/*
 * Table cell editor that edits integer cells with one shared JSpinner; whatever the spinner holds
 * when editing stops is returned by getCellEditorValue.
 */
package com.torvirix.filerunner.view;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableCellEditor;

public class SpinnerCellEditor extends AbstractCellEditor implements TableCellEditor
{

    private final JSpinner js;

    public SpinnerCellEditor(Integer initialValue, Integer minValue)
    {
        // No upper bound and a step of 1.
        js = new JSpinner(new SpinnerNumberModel(initialValue, minValue, null, 1));
    }

    public SpinnerCellEditor(Integer initialValue, Integer intMinValue, Integer maxValue, Integer step)
    {
        js = new JSpinner(new SpinnerNumberModel(initialValue, intMinValue, maxValue, step));
    }

    @Override
    public Object getCellEditorValue()
    {
        return js.getValue();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column)
    {
        // A null cell starts at 0; the same spinner instance serves every cell.
        js.setValue((value == null) ? 0 : value);
        return js;
    }
}
