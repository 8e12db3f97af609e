/*
 * Builds a second JTable whose model reports only the main table's current view row count and
 * gives each row firstNumber plus its index, so the numbers follow the display order, not the
 * data. Listeners on the table model, row sorter, row height and selection keep it current: data
 * and sorter changes refire its model and resize its column. The table's property changes move
 * those listeners whenever the model or the sorter is replaced. The renderer reads the main
 * table's selection, and the optional mouse listener writes to it.
 */
package com.torvirix.filerunner.view.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Row numbers beside a table, and column index conversion on a column model.
 */
public class TableRowUtilities {

	private TableRowUtilities() {
	}

	/**
	 * The model index of the column shown at viewIndex; a negative index is returned as it is.
	 */
	public static int convertColumnIndexToModel(TableColumnModel columnModel, int viewIndex) {
		// A negative index, such as -1 from columnAtPoint outside every column, has no column to
		// look up.
		if (viewIndex < 0) {
			return viewIndex;
		}
		return columnModel.getColumn(viewIndex).getModelIndex();
	}

	/**
	 * Puts a one-column table with the row numbers, counting from firstNumber, in the row header of
	 * the scroll pane holding table, with header as its column title in the upper left corner. The
	 * numbers follow the table's visible rows (sorting, filtering, added rows) and its row height;
	 * rows selected in the table are shown in bold. With selectRows, pressing or dragging on the
	 * numbers selects whole rows of the table (Ctrl adds, Shift extends). Returns the number table.
	 */
	public static JTable addNumberColumn(final JTable table, final int firstNumber, final boolean selectRows, final String header) {
		// The model reads the main table's row count on each call, so fireTableDataChanged is all
		// it needs to pick up changes.
		final NumberModel model = new NumberModel(table, firstNumber);
		final JTable numbers = new JTable(model);
		// The number table takes no focus and keeps no selection of its own; selection lives only
		// in the main table.
		numbers.setFocusable(false);
		numbers.setRowSelectionAllowed(false);
		numbers.setRowHeight(table.getRowHeight());
		numbers.getTableHeader().setReorderingAllowed(false);
		numbers.getTableHeader().setResizingAllowed(false);
		numbers.getColumnModel().getColumn(0).setHeaderValue(header);
		numbers.getColumnModel().getColumn(0).setCellRenderer(new NumberRenderer(table));

		// Refiring makes the number table ask for the row count again, and the width is recomputed
		// because the largest number may gain a digit.
		final Runnable update = () -> {
			model.fireTableDataChanged();
			resize(numbers, header, model);
		};
		final TableModelListener modelListener = e -> update.run();
		final RowSorterListener sorterListener = e -> update.run();
		table.getModel().addTableModelListener(modelListener);
		// A table without a sorter gets the sorter listener later, once a sorter is set, through
		// the rowSorter case below.
		if (table.getRowSorter() != null) {
			table.getRowSorter().addRowSorterListener(sorterListener);
		}
		table.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				switch (evt.getPropertyName()) {
					case "rowHeight":
						numbers.setRowHeight(table.getRowHeight());
						break;
					// The listener moves from the replaced model to the new one, so the numbers
					// never follow a model the table no longer shows.
					case "model":
						if (evt.getOldValue() != null) {
							((TableModel) evt.getOldValue()).removeTableModelListener(modelListener);
						}
						table.getModel().addTableModelListener(modelListener);
						update.run();
						break;
					case "rowSorter":
						if (evt.getOldValue() != null) {
							((RowSorter<?>) evt.getOldValue()).removeRowSorterListener(sorterListener);
						}
						if (evt.getNewValue() != null) {
							((RowSorter<?>) evt.getNewValue()).addRowSorterListener(sorterListener);
						}
						update.run();
						break;
					default:
						break;
				}
			}
		});
		// The bold selected rows are repainted with the table's selection.
		table.getSelectionModel().addListSelectionListener(e -> numbers.repaint());

		if (selectRows) {
			MouseAdapter selector = new MouseAdapter() {
				private int anchor = -1;

				@Override
				public void mousePressed(MouseEvent e) {
					int row = numbers.rowAtPoint(e.getPoint());
					if (row < 0 || table.getColumnCount() == 0) {
						return;
					}
					// Shift selects from the anchor to this row; the anchor is checked against the
					// current row count because rows may have been removed since it was set.
					if (e.isShiftDown() && anchor >= 0 && anchor < table.getRowCount()) {
						table.setRowSelectionInterval(anchor, row);
					} else if ((e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
						anchor = row;
						table.addRowSelectionInterval(row, row);
					} else {
						anchor = row;
						table.setRowSelectionInterval(row, row);
					}
					// Selecting every column selects the whole row even when the table selects
					// single cells.
					table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
					// Focus goes to the main table, since the number table cannot take it.
					table.requestFocusInWindow();
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					int row = numbers.rowAtPoint(e.getPoint());
					// Dragging extends the selection from the anchor of the press; a drag with no
					// anchor does nothing.
					if (row >= 0 && anchor >= 0 && table.getColumnCount() > 0) {
						table.setRowSelectionInterval(anchor, row);
						table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
					}
				}
			};
			numbers.addMouseListener(selector);
			numbers.addMouseMotionListener(selector);
		}

		// Sizes the column for the rows already present.
		resize(numbers, header, model);
		Container parent = table.getParent();
		// Only a table already inside a scroll pane's viewport gets the row header; otherwise the
		// caller has to place the returned table.
		if (parent instanceof JViewport && parent.getParent() instanceof JScrollPane) {
			JScrollPane scroll = (JScrollPane) parent.getParent();
			scroll.setRowHeaderView(numbers);
			scroll.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, numbers.getTableHeader());
		}
		return numbers;
	}

	/**
	 * Wide enough for the largest number shown and for the header.
	 */
	private static void resize(JTable numbers, String header, NumberModel model) {
		// Example: firstNumber 1 and 250 rows give 250; an empty table still measures firstNumber.
		int last = model.firstNumber + Math.max(0, model.getRowCount() - 1);
		int textWidth = Math.max(numbers.getFontMetrics(numbers.getFont()).stringWidth(String.valueOf(last)),
				numbers.getFontMetrics(numbers.getFont()).stringWidth(header != null ? header : ""));
		// Example: if "250" is 21 pixels wide and the header is narrower, the column becomes 33
		// pixels wide.
		int width = textWidth + 12;
		// Only a real change resizes and revalidates, since this runs on every model or sorter
		// event.
		if (numbers.getColumnModel().getColumn(0).getPreferredWidth() != width) {
			numbers.getColumnModel().getColumn(0).setPreferredWidth(width);
			numbers.getColumnModel().getColumn(0).setWidth(width);
			// The row header's width comes from this size; only the width counts there.
			numbers.setPreferredScrollableViewportSize(new Dimension(width, 0));
			numbers.revalidate();
		}
	}

	private static class NumberModel extends AbstractTableModel {
		private final JTable table;
		private final int firstNumber;

		NumberModel(JTable table, int firstNumber) {
			this.table = table;
			this.firstNumber = firstNumber;
		}

		@Override
		public int getRowCount() {
			// View rows are used, so rows filtered out get no number and the numbers stay
			// consecutive in display order, whatever the sort.
			return table.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Example: with firstNumber 1, view row 0 shows 1.
			return row + firstNumber;
		}
	}

	private static class NumberRenderer extends DefaultTableCellRenderer {
		private final JTable table;

		NumberRenderer(JTable table) {
			this.table = table;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable numbers, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Selection and focus are passed as false so no cell is highlighted; bold marks the
			// selected rows instead.
			super.getTableCellRendererComponent(numbers, value, false, false, row, column);
			setBackground(UIManager.getColor("TableHeader.background"));
			setForeground(UIManager.getColor("TableHeader.foreground"));
			// The bound check covers painting while the two tables' row counts differ, before an
			// update has run.
			setFont(numbers.getFont().deriveFont(row < table.getRowCount() && table.isRowSelected(row) ? Font.BOLD : Font.PLAIN));
			return this;
		}
	}
}
