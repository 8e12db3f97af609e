package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.view.results.FieldType;
import com.torvirix.filerunner.view.results.ResultSetTableRenderer;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.text.ParsePosition;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor of number columns in the table editor. Both '.' and the locale's decimal separator
 * are accepted. Integer, long and boolean columns (booleans are edited as 0/1) take whole numbers
 * only. An empty cell is null. Invalid text keeps the editor open with a red border.
 */
public class NumericEditor extends AbstractCellEditor implements TableCellEditor {

	private final JTextField field = new JTextField();
	private final DotAndCommaFormatter format = new DotAndCommaFormatter();
	private final ResultSetTableRenderer renderer;
	private final FieldType fieldType;
	private final Border border;
	private Number value;

	public NumericEditor(ResultSetTableRenderer renderer, FieldType fieldType) {
		this.renderer = renderer;
		this.fieldType = fieldType;
		field.setHorizontalAlignment(SwingConstants.RIGHT);
		border = field.getBorder();
		field.addActionListener(e -> stopCellEditing());
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		field.setBorder(border);
		field.setFont(renderer.getFont());
		// Shown in full, with '.' as decimal separator; a format would round the fraction.
		field.setText(value instanceof Double && Double.isFinite((Double) value) ? BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString() : value != null ? value.toString() : "");
		SwingUtilities.invokeLater(field::requestFocusInWindow);
		return field;
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public boolean stopCellEditing() {
		String text = field.getText().trim();
		if (text.isEmpty()) {
			value = null;
			return super.stopCellEditing();
		}
		ParsePosition position = new ParsePosition(0);
		Number parsed = format.parse(text, position);
		Number converted = parsed == null || position.getIndex() != text.length() ? null : convert(parsed);
		if (converted == null) {
			field.setBorder(BorderFactory.createLineBorder(Color.RED));
			return false;
		}
		value = converted;
		return super.stopCellEditing();
	}

	/**
	 * The number as the column's type, or null when it doesn't fit.
	 */
	private Number convert(Number number) {
		switch (fieldType) {
			case SQLFLOAT:
				return number.doubleValue();
			case SQLLONG:
				return isWhole(number) ? (Number) number.longValue() : null;
			case SQLBOOLEAN:
				return isWhole(number) && (number.longValue() == 0 || number.longValue() == 1) ? (Number) number.intValue() : null;
			default:
				return isWhole(number) && number.longValue() >= Integer.MIN_VALUE && number.longValue() <= Integer.MAX_VALUE ? (Number) number.intValue() : null;
		}
	}

	private static boolean isWhole(Number number) {
		return number instanceof Long || number instanceof Integer || number.doubleValue() == Math.rint(number.doubleValue()) && !Double.isInfinite(number.doubleValue());
	}
}
