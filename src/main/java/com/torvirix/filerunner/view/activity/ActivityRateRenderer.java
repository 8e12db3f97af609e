package com.torvirix.filerunner.view.activity;

import com.torvirix.filerunner.view.core.VTableCellRenderer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * The server's own refresh rate in seconds; a server without one (null or 0) is polled at the
 * monitor's refresh rate, shown as "Default".
 */
final class ActivityRateRenderer extends VTableCellRenderer
{
    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row,
            int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The same padding as the server column beside it, so the rows keep one height.
        this.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));
        Integer rate = (Integer) value;
        this.setText(rate == null || rate <= 0 ? "Default" : rate + " s");
        return this;
    }

}
