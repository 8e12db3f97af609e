/*
 * Turns either raw delimited text or a result table into one grid: rows of string cells, a column
 * count, column names and the columns that hold text. All the work happens in the constructor, and
 * the getters return the live internal collections. For text, lines are split by the context's
 * TextStyle and table border lines are skipped. Names come from the header row or are generated as
 * col1, col2 and so on. For a table, names, types and display values come from the model.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv;

import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.core.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class TextSplitter {
    private final List<List<String>> rows = new ArrayList<>();
    private final int columnCount;
    /**
     * Keys are 0-based column indexes and values are only ever true; a missing key means the
     * column is treated as non-text.
     */
    private final Map<Integer, Boolean> stringColumns = new HashMap<>();
    private final List<String> columnNames = new ArrayList<>();

    public TextSplitter(ICSVTransformer transformer, String csv, Optional<IResultSetTable> table, TransformContext context, boolean firstRowHasHeaders) {
        TextStyle ts = context.getStyle();
        int maxCols = 0;
        if (!table.isPresent()) {
            // Splitting on single CR or LF characters makes a CRLF ending produce an empty line,
            // which the next check skips.
            List<String> stringRows = Arrays.asList(csv.split("[\n\r]"));
            for (String line : stringRows) {
                if (line.length() == 0) {
                    continue;
                }
                // skip border lines of formatted tables
                if (ListUtils.in(ts, TextStyle.SPACE_SEPARATED) && line.matches("[ +-]+")) {
                    continue;
                }
                if (ts == TextStyle.PIPE_SEPARATED && line.matches("[ +|-]+")) {
                    continue;
                }
                List<String> values = new ArrayList<>();
                rows.add(values);
                List<String> rowData = splitString(line, ts);
                int colIndex = 0;
                for (String row : rowData) {
                    // The header row is excluded because rows.size() is 1 while it is being read.
                    // A column is marked once any later cell is text: in cells "12" then "007",
                    // the second cell marks it.
                    if ((!firstRowHasHeaders || rows.size() != 1) && !stringColumns.containsKey(colIndex) && transformer.isString(row)) {
                        stringColumns.put(colIndex, true);
                    }
                    values.add(row);
                    ++colIndex;
                    if (maxCols < colIndex) {
                        maxCols = colIndex;
                    }
                }
            }
            // Cells in every column are kept as strings, and rows may hold fewer cells than
            // maxCols. Header names are padded: with maxCols 3 and a two-cell header row, the
            // third name becomes col3.
            if (firstRowHasHeaders && !rows.isEmpty()) {
                List<String> headers = rows.remove(0);
                for (int z = 0; z < maxCols; z++) {
                    String defaultHeader = "col" + (z + 1);
                    String headerColumnName = headers.size() > z ? StringUtils.isBlank(headers.get(z), defaultHeader) : defaultHeader;
                    columnNames.add(headerColumnName);
                }
            } else {
                for (int z = 0; z < maxCols; z++) {
                    String colHeader = "col" + (z + 1);
                    columnNames.add(colHeader);
                }
            }
        } else {
            // In table mode the model's field types, not the cell values, decide which columns are
            // text.
            IResultSetTable model = table.get();
            for (int i = 0; i < model.getColumnCount(); i++) {
                if (transformer.isString(model, i)) {
                    stringColumns.put(i, true);
                }
                columnNames.add(model.getColumnName(i));
            }
            for (int i = 0; i < model.getRowCount(); i++) {
                List<String> obs = new ArrayList<>();
                for (int j = 0; j < model.getColumnCount(); j++) {
                    obs.add(model.getValueForDisplay(i, j));
                }
                rows.add(obs);
            }
            maxCols = model.getColumnCount();
        }
        columnCount = maxCols;
    }

    private List<String> splitString(final String str, final TextStyle ts) {
        switch (ts) {
            case TAB_SEPARATED:
                // Spaces around each tab are dropped, so "a \t b" gives ["a", "b"]. As with every
                // case here, String.split drops trailing empty cells.
                return Arrays.asList(str.split(" *" + "\t" + " *"));
            case SPACE_SEPARATED:
                return Arrays.asList(str.split(" +"));
            case PIPE_SEPARATED:
                // A leading pipe yields an empty first cell, which is removed on a mutable copy.
                // For example "| a | b |" gives ["", "a", "b"], which becomes ["a", "b"].
                List<String> splitList = Arrays.asList(str.split(" *\\| *"));
                if (splitList.size() > 0 && splitList.get(0).length() == 0) {
                    splitList = new ArrayList<>(splitList);
                    splitList.remove(0);
                }
                return splitList;
            case COMMA_SEPARATED:
                return Arrays.asList(str.split(" *" + "," + " *"));
        }
        // Each of the four current TextStyle values has a case, so this is returned only for a
        // style without one.
        return null;
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up here too.
     */
    public List<List<String>> getRows() {
        return rows;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    /**
     * Use containsKey to test a column; the stored value is always true.
     */
    public Map<Integer, Boolean> getStringColumns() {
        return stringColumns;
    }

}
