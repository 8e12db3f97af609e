/*
 * Gives one list entry a non-blank name that no other entry in the list holds.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.filerunner.core.StringUtils;

import java.util.List;

public class TableUtils {
    public static void generateUniqueNames(List<String> columns, int i) {
        String columnName = columns.get(i);
        columnName = StringUtils.isBlank(columnName, "data" + (i + 1));
        columns.set(i, "");//Might be present

        while (columns.contains(columnName)) {
            // Example: if id is taken, the name becomes _id_, then __id__.
            columnName = "_" + columnName + "_";
        }
        columns.set(i, columnName);
    }
}
