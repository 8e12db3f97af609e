/*
 * Collects the cell types seen in each column of a preview and reports one merged type per column.
 * Each column index gets its own aggregator, which folds every observation through
 * SimpleCellType.merge. For example, INT then FLOAT gives FLOAT, and a later DATE turns the column
 * into STRING.
 */
package com.torvirix.filerunner.imports.excel;

import java.util.HashMap;
import java.util.Map;

public class ExcelTypeDetector {


    private final Map<Integer, ExcelAggregator> columns = new HashMap<>();

    public void addCol(int col, SimpleCellType cellType, String value) {
        ExcelAggregator aggregator = columns.computeIfAbsent(col, e->new ExcelAggregator());
        aggregator.add(cellType);
    }

    /**
     * A column that never received a cell reports EMPTY.
     */
    public SimpleCellType getCellType(int col) {
        ExcelAggregator ea = columns.get(col);
        if (ea == null) {
            return SimpleCellType.EMPTY;
        }
        return ea.finalCell;
    }

    private class ExcelAggregator {
        boolean finished = false;
        SimpleCellType finalCell = SimpleCellType.EMPTY;

        // Once a column has become STRING no other type can change it
        private boolean add(SimpleCellType c) {
            if (finished) {
                return finished;
            }
            finalCell = finalCell.merge(c);
            finished = finalCell == SimpleCellType.STRING;
            return finished;
        }
    }

}
