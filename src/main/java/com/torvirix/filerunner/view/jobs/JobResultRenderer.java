/*
 * Renders job result cells in a table. After the base DefaultJobRenderer setup, an IJobResult
 * value is shown with its result type's label and icon, its message as the tooltip, and bold text
 * while RUNNING. Any other value keeps the base rendering.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.IconCache;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;

class JobResultRenderer extends DefaultJobRenderer
{
    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof IJobResult)
        {
            IJobResult result = (IJobResult)value;
            setText(result.getResult().getLabel());
            setToolTipText(StringUtils.isBlank(result.getResultMessage(), null));
            String icon = result.getResult().getIcon();
            // Result types with no icon, such as PART_SUCCESS and NEVER_STARTED, skip setIcon.
            if (icon != null)
            {
                setIcon(IconCache.getCachedSmallIcon(icon));
            }
            if (result.getResult() == JobResultType.RUNNING)
            {
                // Bold is derived from the current font, so only the weight changes.
                setFont(getFont().deriveFont(Font.BOLD));
            }
        }
        return this;
    }
}
