/*
 * Sets the contract for turning delimited text, or the rows of a result table, into other text. An
 * implementation reports through supports how well it applies at a position and selection end, and
 * then transform converts a line using the optional table and a TransformContext. The default
 * helpers quote a column name when a database context is present, and decide whether a column or a
 * single value counts as text.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv;

import com.torvirix.filerunner.sql.DatabaseContext;
import com.torvirix.filerunner.view.core.ILabel;
import com.torvirix.filerunner.view.results.FieldType;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.core.ListUtils;

import java.util.Optional;
import java.util.regex.Pattern;

public interface ICSVTransformer extends ILabel {
    String transform(String line, Optional<IResultSetTable> model, TransformContext transformContext);

    int supports(String line, Optional<IResultSetTable> model, int position, int selectionEnd);

    default String getSafeColumnName(String columnName, Optional<DatabaseContext> currentContext) {
        if (currentContext.isPresent()) {
            return currentContext.get().getQuotedIdentifier(columnName);
        }
        return columnName;

    }

    /**
     * Date columns, with or without a zone, count as text here alongside string and XML columns.
     */
    default boolean isString(IResultSetTable model, int column) {
        return ListUtils.in(model.getFieldType(column), FieldType.SQLDATE, FieldType.SQLDATEWITHZONE, FieldType.SQLSTRING, FieldType.SQLXMLSTRING);
    }

    Pattern ZERO_STRING = Pattern.compile("[-+]?0\\d+");
    Pattern NUMBER_MATCH = Pattern.compile("^-?\\d*\\.?\\d*$");

    /**
     * Traces: "007", "+5" and "-" give true; "-1.5", ".", "" and "null" give false, since
     * NUMBER_MATCH has no plus sign and also accepts empty or lone-dot values.
     */
    default boolean isString(String value) {
        // numbers with leading zeros and a lone minus sign are kept as text
        if (ZERO_STRING.matcher(value).matches() || "-".equals(value)) {
           return true;
        }
        if (NUMBER_MATCH.matcher(value).matches() || value.equalsIgnoreCase("NULL")) {
            return false;
        }
        return true;
    }
}
