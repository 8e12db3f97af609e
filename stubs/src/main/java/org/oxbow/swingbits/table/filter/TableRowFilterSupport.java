// Stand-in for the outside library swingbits (org.oxbow.swingbits.table.filter): per-column filter popups on a table header.
package org.oxbow.swingbits.table.filter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultRowSorter;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.oxbow.swingbits.list.CheckList;

/**
 * A right click on a column header opens that column's filter popup: the distinct values of the
 * column with check boxes and, when searchable, a search field. OK keeps the rows whose value is
 * checked and matches the search; "Clear" drops the column's filter. Filters of several columns
 * all apply. Values that arrive later (rows added after the popup closed) are kept as long as
 * they match the search.
 * <p>
 * The search text may start with a comparison operator (=, !=, &lt;&gt;, &lt;, &lt;=, &gt;,
 * &gt;=). The predicator, when given, makes the test from (model column, operator, rest of the
 * text); when there is none, or it returns null, the shown text must contain the search text.
 */
public final class TableRowFilterSupport {

	/**
	 * Makes the test of a cell value for a column's search; null means "use the default".
	 */
	@FunctionalInterface
	public interface Predicator {
		Predicate<Object> create(int column, String operator, String value);
	}

	private static final Pattern OPERATOR = Pattern.compile("^(<=|>=|<>|!=|=|<|>)\\s*(.*)$", Pattern.DOTALL);

	private final JTable table;
	private boolean useTableRenderers;
	private boolean searchable;
	private Predicator predicator;

	/** Filters by model column. */
	private final Map<Integer, ColumnFilter> filters = new HashMap<>();

	private TableRowFilterSupport(JTable table) {
		this.table = table;
	}

	public static TableRowFilterSupport forTable(JTable table) {
		return new TableRowFilterSupport(table);
	}

	/**
	 * Shows the values in the popup as the table's renderers show them.
	 */
	public TableRowFilterSupport useTableRenderers(boolean use) {
		this.useTableRenderers = use;
		return this;
	}

	/**
	 * Adds the search field to the popup.
	 */
	public TableRowFilterSupport searchable(boolean searchable) {
		this.searchable = searchable;
		return this;
	}

	public TableRowFilterSupport predicator(Predicator predicator) {
		this.predicator = predicator;
		return this;
	}

	/**
	 * Installs the popups on the table header.
	 */
	public void apply() {
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				maybeShow(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShow(e);
			}

			private void maybeShow(MouseEvent e) {
				if (!e.isPopupTrigger() || e.isConsumed()) {
					return;
				}
				int viewColumn = table.getTableHeader().columnAtPoint(e.getPoint());
				if (viewColumn < 0) {
					return;
				}
				e.consume();
				showPopup(viewColumn, e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	private void showPopup(int viewColumn, Component invoker, int x, int y) {
		int modelColumn = table.convertColumnIndexToModel(viewColumn);
		TableModel model = table.getModel();
		// Distinct values, each with the first row it is in (to render it in its own row).
		Map<Object, Integer> firstRow = new LinkedHashMap<>();
		for (int row = 0; row < model.getRowCount(); row++) {
			firstRow.putIfAbsent(model.getValueAt(row, modelColumn), row);
		}
		Map<Object, String> texts = new HashMap<>();
		for (Map.Entry<Object, Integer> entry : firstRow.entrySet()) {
			texts.put(entry.getKey(), displayText(entry.getKey(), entry.getValue(), viewColumn));
		}
		List<Object> values = new ArrayList<>(firstRow.keySet());
		sortValues(values, texts);

		ColumnFilter current = filters.get(modelColumn);
		JList<Object> jlist = new JList<>();
		CheckList<Object> checkList = new CheckList.Builder(jlist).build();
		checkList.setTextFunction(v -> texts.getOrDefault(v, String.valueOf(v)));
		checkList.setData(values);
		List<Object> checkedValues = new ArrayList<>(values);
		if (current != null) {
			checkedValues.removeAll(current.excluded);
		}
		checkList.setCheckedItems(checkedValues);

		JTextField search = new JTextField(current != null ? current.search : "");
		Runnable applySearch = () -> {
			Predicate<Object> p = searchPredicate(modelColumn, search.getText(), texts);
			checkList.setFilter(p);
		};
		applySearch.run();
		search.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				applySearch.run();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				applySearch.run();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				applySearch.run();
			}
		});

		JPopupMenu popup = new JPopupMenu();
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel top = new JPanel(new BorderLayout(5, 5));
		if (searchable) {
			top.add(new JLabel("Search:"), BorderLayout.WEST);
			top.add(search, BorderLayout.CENTER);
		}
		JCheckBox all = new JCheckBox("(All shown)", true);
		all.addActionListener(e -> checkList.setVisibleChecked(all.isSelected()));
		top.add(all, BorderLayout.SOUTH);
		panel.add(top, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(jlist);
		scroll.setPreferredSize(new Dimension(260, 250));
		panel.add(scroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		JButton clear = new JButton("Clear");
		clear.addActionListener(e -> {
			filters.remove(modelColumn);
			applyFilters();
			popup.setVisible(false);
		});
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			String text = search.getText().trim();
			Predicate<Object> p = searchPredicate(modelColumn, text, texts);
			Set<Object> excluded = new HashSet<>(checkList.getVisibleItems());
			excluded.removeAll(checkList.getCheckedItems());
			if (p == null && excluded.isEmpty()) {
				filters.remove(modelColumn);
			} else {
				filters.put(modelColumn, new ColumnFilter(text, p, excluded));
			}
			applyFilters();
			popup.setVisible(false);
		});
		search.addActionListener(e -> ok.doClick());
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> popup.setVisible(false));
		buttons.add(clear);
		buttons.add(ok);
		buttons.add(cancel);
		panel.add(buttons, BorderLayout.SOUTH);

		popup.add(panel);
		popup.show(invoker, x, y);
		if (searchable) {
			SwingUtilities.invokeLater(search::requestFocusInWindow);
		}
	}

	/**
	 * The test for a search text, or null for an empty search.
	 */
	private Predicate<Object> searchPredicate(int modelColumn, String text, Map<Object, String> texts) {
		String trimmed = text == null ? "" : text.trim();
		if (trimmed.isEmpty()) {
			return null;
		}
		if (predicator != null) {
			Matcher m = OPERATOR.matcher(trimmed);
			String operator = m.matches() ? m.group(1) : "";
			String value = m.matches() ? m.group(2).trim() : trimmed;
			Predicate<Object> p = predicator.create(modelColumn, operator, value);
			if (p != null) {
				return p;
			}
		}
		String lower = trimmed.toLowerCase(Locale.ROOT);
		return v -> texts.getOrDefault(v, String.valueOf(v)).toLowerCase(Locale.ROOT).contains(lower);
	}

	private String displayText(Object value, int modelRow, int viewColumn) {
		if (useTableRenderers) {
			try {
				int viewRow = table.convertRowIndexToView(modelRow);
				if (viewRow >= 0) {
					TableCellRenderer renderer = table.getCellRenderer(viewRow, viewColumn);
					Component c = renderer.getTableCellRendererComponent(table, value, false, false, viewRow, viewColumn);
					if (c instanceof JLabel) {
						return ((JLabel) c).getText();
					}
				}
			} catch (RuntimeException e) {
				// a renderer that can't show the value out of place: fall back to its text
			}
		}
		return String.valueOf(value);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void sortValues(List<Object> values, Map<Object, String> texts) {
		Class<?> type = null;
		boolean sameComparable = true;
		for (Object v : values) {
			if (v == null) {
				continue;
			}
			if (!(v instanceof Comparable) || type != null && v.getClass() != type) {
				sameComparable = false;
				break;
			}
			type = v.getClass();
		}
		Comparator<Object> order = sameComparable ? (a, b) -> ((Comparable) a).compareTo(b)
				: Comparator.comparing(v -> texts.getOrDefault(v, String.valueOf(v)), String.CASE_INSENSITIVE_ORDER);
		try {
			Collections.sort(values, Comparator.nullsFirst(order));
		} catch (RuntimeException e) {
			// values that refuse to be compared stay in table order
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void applyFilters() {
		RowFilter<Object, Object> rowFilter = filters.isEmpty() ? null : new RowFilter<Object, Object>() {
			@Override
			public boolean include(Entry<? extends Object, ? extends Object> entry) {
				for (Map.Entry<Integer, ColumnFilter> f : filters.entrySet()) {
					if (f.getKey() < entry.getValueCount() && !f.getValue().accepts(entry.getValue(f.getKey()))) {
						return false;
					}
				}
				return true;
			}
		};
		RowSorter<?> sorter = table.getRowSorter();
		if (sorter instanceof DefaultRowSorter) {
			((DefaultRowSorter) sorter).setRowFilter(rowFilter);
		} else if (sorter == null && rowFilter != null) {
			TableRowSorter<TableModel> tableSorter = new TableRowSorter<>(table.getModel());
			table.setRowSorter(tableSorter);
			tableSorter.setRowFilter(rowFilter);
		}
		table.getTableHeader().repaint();
	}

	private static final class ColumnFilter {
		final String search;
		final Predicate<Object> predicate;
		final Set<Object> excluded;

		ColumnFilter(String search, Predicate<Object> predicate, Set<Object> excluded) {
			this.search = search;
			this.predicate = predicate;
			this.excluded = excluded;
		}

		boolean accepts(Object value) {
			return !excluded.contains(value) && (predicate == null || predicate.test(value));
		}
	}
}
