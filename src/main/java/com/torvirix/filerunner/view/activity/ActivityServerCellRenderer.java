/*
 * Draws a Database cell in the server list as text from its server label or a user@server
 * fallback, wrapped in HTML behind its color blob when it has one.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.core.DatabaseUtils;
import com.torvirix.filerunner.view.core.VTableCellRenderer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;

final class ActivityServerCellRenderer extends VTableCellRenderer
{
    public ActivityServerCellRenderer()
    {
        // HTML rendering is switched on for this label so the blob markup can be shown.
        this.putClientProperty("html.disable", Boolean.FALSE);
    }

    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row,
            int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Adds 8 pixels of space above and below the text and 4 at the sides.
        this.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));
        Database d = (Database) value;
        // The fallback for user sa on server db1 is "sa@db1"; with no user it is just "db1".
        String server = StringUtils.isBlank(d.getServerLabel(),
                new StringBuilder(d.getUser() != null ? new StringBuilder(d.getUser()).append("@").toString() : "")
                        .append(d.getServer()).toString());
        String blob = DatabaseUtils.getColorBlob(d);
        if (blob != null && !blob.isEmpty())
            server = new StringBuilder("<html>").append(blob).append(server).append("</html>").toString();
        this.setText(server);

        return this;
    }

}
