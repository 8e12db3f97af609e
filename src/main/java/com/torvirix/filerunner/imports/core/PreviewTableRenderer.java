package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.filerunner.view.core.VTableCellRenderer;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Renders Column values as their type name: a native type as is, otherwise the standard type in
 * blue, and bold unless it is TEXT.
 */
public class PreviewTableRenderer extends VTableCellRenderer
{
  /**
   * True (preview grid) formats only row 0; false (edit dialog) formats any row whose value is a
   * Column.
   */
  private boolean onlyRow0 = false;

  public PreviewTableRenderer(boolean onlyRow0)
  {
    this.onlyRow0 = onlyRow0;
  }

  @Override
  public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    JLabel resultObj = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    if ((!onlyRow0 || row == 0) && value instanceof Column)
    {
      Column col = (Column)value;
      if (col.getNativeType().isPresent())
        resultObj.setText(col.getNativeType().get());
      else
      {
        resultObj.setText(col.getStandardType().get().getType().toString());
        if (col.getStandardType().get().getType() != DataType.TEXT)
          resultObj.setFont(getFont().deriveFont(Font.BOLD));
        resultObj.setForeground(Color.BLUE);
      }
    }

    return resultObj;
  }
}
