/*
 * Read-only table model that turns each ActivityProcess row into column values. The int constants
 * fix each column's index, and getValueAt switches on that index to pick the matching field from
 * the row's Activity. Two columns have no getter of their own and are looked up in the activity's
 * extra-fields map under the two string keys.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.filerunner.core.ListTableElementModel;

public class ActivityTableModel extends ListTableElementModel<ActivityProcess, String> {
    /**
     * Key read from getExtraFields() for the APPLICATION column; a missing entry shows as null, as
     * does a missing TRANSACTION_KEY entry for OPEN_TRANSACTIONS.
     */
    public static final String APPLICATION_KEY = "APPLICATION";
    public static final String TRANSACTION_KEY = "OPEN_TRANSACTIONS";
    public static final int SERVER =0;
    public static final int ID =1;
    public static final int BLOCKED_BY =2;
    public static final int TEXT =3;
    public static final int DATABASE = 4;
    public static final int OBJECT = 5;
    public static final int USER = 6;
    public static final int APPLICATION = 7;
    public static final int DURATION = 8;
    public static final int COMPLETED = 9;
    public static final int READS = 10;
    public static final int WRITES = 11;
    public static final int OPEN_TRANSACTIONS = 12;



    /**
     * A row for which the inherited lookup returns null gives null in every column. A column index
     * outside 0..12 also gives null.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ActivityProcess acp = getValueAt(rowIndex);

        if (acp == null) {
            return null;
        }

        Activity ac = acp.getActivity();

        switch (columnIndex) {
            case SERVER:
                return ac.getServer().getLabel();

            case ID:
                return ac.getId();

            case BLOCKED_BY:
                return ac.getBlockedById();

            case TEXT:
                return ac.getQuery();

            case DATABASE:
                return ac.getDatabase();

            case OBJECT:
                return ac.getObjectName();

            case USER:
                return ac.getUser();

            case APPLICATION:
                return ac.getExtraFields().get(APPLICATION_KEY);

            case DURATION:
                return ac.getDurationMs();

            case COMPLETED:
                return ac.getCompleted();

            case READS:
                return ac.getReads();

            case WRITES:
                return ac.getWrites();

            case OPEN_TRANSACTIONS:
                return ac.getExtraFields().get(TRANSACTION_KEY);

            default:
                return null;
        }
    }

    /**
     * No cell is editable, so the table never starts a cell editor on this model.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }
}
