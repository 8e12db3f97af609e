/*
 * Formats each result-grid cell as a one-line label. The formatter is chosen by the column's field
 * type, taken from the model, or by the value's runtime class when the cell has no model column.
 * Null shows as NULL on a pale yellow background unless the cell is selected. Dates and floats
 * from a model column use the model's own display text. Spatial and XML types are drawn in blue,
 * and other text has whitespace runs collapsed and is cut short when very long.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.filerunner.view.core.VTableCellRenderer;

import java.awt.Color;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTable;

public class ResultSetTableRenderer extends VTableCellRenderer {

    /**
     * Source of field types, scales, formats and display text, all indexed by model column and
     * model row.
     */
    private final IResultSetTable model;

    /**
     * Allows up to 16 fraction digits with US separators and drops trailing zeros; used only for
     * floats that have no model column.
     */
    private final DecimalFormat DOUBLE_FORMATTER = createDecimalFormat(16);

    public ResultSetTableRenderer(IResultSetTable model) {
        this.model = model;

    }

    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The base call gets null instead of the value, so the text is set only by the code below.
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        setBorder(DEFAULT_BORDER);
        if (value == null) {
            setText("NULL");
            if (!isSelected) {
                setBackground(new Color(250, 255, 214));
            }
            return this;
        }

        // Maps the view column to its model column; a negative result means the column has no
        // model column, and the type is then inferred from the value.
        int modelColumn = table.convertColumnIndexToModel(column);
        int modelRow = row;
        FieldType type = null;

        if (modelColumn >= 0) {
            type = model.getFieldType(modelColumn);
            // A negative row clears modelColumn, so the branches below treat the cell as having no
            // model column even though its type came from the model.
            if (row >= 0) {
                modelRow = table.convertRowIndexToModel(row);
            } else {
                modelColumn=-1;
            }
        } else {

            // Type inference by Java class; any class not listed here is rendered as a string.
            if (value instanceof Timestamp) {
                type = FieldType.SQLDATE;
            } else if (value instanceof Double) {
                type = FieldType.SQLFLOAT;
            } else if (value instanceof Integer) {
                type = FieldType.SQLINTEGER;
            } else if (value instanceof Long) {
                type = FieldType.SQLLONG;
            } else {
                type = FieldType.SQLSTRING;
            }
        }

        switch (type) {
            case SQLINTEGER:
            case SQLLONG:
            case SQLBOOLEAN:
                setText(value.toString());
                break;
            case SQLFLOAT: {

                // With a model column, the model's display text is used in place of any local
                // formatting.
                if (modelColumn >= 0) {
                    setText(model.getValueForDisplay(modelRow, modelColumn));
                } else {
                    if (value instanceof String) {
                        setText((String) value);
                    } else {
                        // Whole numbers print without decimals, e.g. 42.0 shows as "42", while 2.5
                        // falls through to DOUBLE_FORMATTER and shows as "2.5".
                        if (((Double) value).doubleValue() % 1 == 0 || (modelColumn >= 0 && Integer.valueOf(0).equals(model.getScale(modelColumn)))) {
                            setText(String.format("%.0f", value));
                        } else if (modelColumn >= 0 && model.getScale(modelColumn) != null) {
                            setText(model.getFormatForColumn(modelColumn).format(value));
                        } else {
                            setText(DOUBLE_FORMATTER.format(value));
                        }
                    }
                }
                break;
            }
            case SQLDATE: {
                if (modelColumn >= 0) {
                    setText(model.getValueForDisplay(modelRow, modelColumn));
                } else {
                    // Long and Timestamp values are formatted as dates, strings pass through
                    // unchanged, and any other type yields null text.
                    setText(TimeStampWrapperHandler.getValue(value));
                }
                break;
            }

            case SQLGEOMETRY:
            case SQLGEOGRAPHY:
                setForeground(Color.BLUE);
                // Strings over 100000 characters are cut to their first 99997 characters.
                if (value instanceof String && ((String) value).length() > 100000) {
                    setText(((String) value).substring(0, 99997));
                } else {
                    setText(value.toString());
                }
                break;
            case SQLXMLSTRING:
                setForeground(Color.BLUE);
                // falls through to the plain text rendering
            default:

                // Collapsing whitespace keeps multi-line text on one row, e.g. "a\n  b" becomes "a
                // b"; long strings are cut to 99997 characters first, so the regex runs on the
                // shorter text.
                if (value instanceof String && ((String) value).length() > 100000) {
                    setText(((String) value).substring(0, 99997).replaceAll("\\s+", " "));
                } else {
                    setText(value.toString().replaceAll("\\s+", " "));
                }
                break;
        }
        return this;
    }

    /**
     * Builds "#." followed by scale '#' characters, so the format allows at most scale fraction
     * digits and never shows trailing zeros.
     */
    private DecimalFormat createDecimalFormat(int scale) {
        char[] x = new char[scale];
        Arrays.fill(x, '#');
        return new DecimalFormat("#." + new String(x) + "", new DecimalFormatSymbols(Locale.US));

    }

}
