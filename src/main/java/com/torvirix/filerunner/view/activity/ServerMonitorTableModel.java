/*
 * Presents a list of ServerMonitor rows as three columns: a monitoring check box, the database and
 * the refresh rate. Only the flag and the refresh rate can be edited. Each edit writes through to
 * the row's ServerMonitor and then fires a cell-update event.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.filerunner.core.ListTableElementModel;

public class ServerMonitorTableModel extends ListTableElementModel<ServerMonitor, String> {

    /**
     * Column indices shared by getValueAt, setValueAt, getColumnClass and isCellEditable.
     */
    static final int MONITOR = 0;
    static final int DATABASE = 1;
    static final int REFRESH_RATE = 2;

    @Override
    public Object getValueAt(int row, int column) {
        switch (column) {
            case MONITOR:
                return dataVector.get(row).isMonitor();
            case DATABASE:
                return dataVector.get(row).getServer();
            case REFRESH_RATE:
                return dataVector.get(row).getRefreshRate();
            default:
                throw new RuntimeException("Unexpected column");
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Boolean and Integer classes let a JTable use its check-box and number editors; the
        // database column uses the superclass default.
        if (columnIndex == MONITOR) {
            return Boolean.class;
        } else if (columnIndex == REFRESH_RATE) {
            return Integer.class;
        }
        return super.getColumnClass(columnIndex);
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        switch (column) {
            case MONITOR:
                dataVector.get(row).setMonitor((Boolean) aValue);
                break;
            case REFRESH_RATE:
                // The value must be a non-null Integer, because the cast unboxes it to int.
                dataVector.get(row).setRefreshRate((int) aValue);
                break;
            default:
                throw new RuntimeException("Unchangeable column");
        }
        // Reached only after a successful write; the default branch throws first, so no event
        // fires for other columns.
        fireTableCellUpdated(row, column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == MONITOR || column == REFRESH_RATE;
    }

}
