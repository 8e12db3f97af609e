/*
 * Coarse cell types used to choose a column type. merge combines two observations: EMPTY yields to
 * anything, STRING wins, and within one type group the higher sort wins. Types from different
 * groups merge to STRING.
 */
package com.torvirix.filerunner.imports.excel;

public enum SimpleCellType {
    /**
     * BOOL, INT and FLOAT share type group 1, so they widen into each other, while DATE sits alone
     * in group 2.
     */
    EMPTY(0, -1), BOOL(10, 1), INT(20, 1), FLOAT(30, 1), DATE(40, 2), STRING(50, 3);

    private final int sort;
    private final int type;

    SimpleCellType(int sort, int type) {
        this.sort = sort;
        this.type = type;
    }

    public SimpleCellType merge(SimpleCellType other) {
        if (this == EMPTY || other == STRING) {
            return other;
        } else if (other == EMPTY || this == STRING) {
            return this;
        } else if (this.type == other.type) {
            // INT.merge(FLOAT) gives FLOAT because 30 is greater than 20; BOOL.merge(DATE) falls
            // through to STRING because the groups differ.
            return other.sort > this.sort ? other : this;
        }
        return STRING;
    }

    public int getSort() {
        return sort;
    }
}
