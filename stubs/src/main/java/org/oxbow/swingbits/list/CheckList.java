// Stand-in for the outside library swingbits (org.oxbow.swingbits.list.CheckList): a JList whose items carry check boxes.
package org.oxbow.swingbits.list;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

/**
 * Turns the given JList into a check list: each item shows a check box, a click or the space key
 * toggles it. Items count as the same when they are equal.
 */
public class CheckList<T> {

	/**
	 * Builds a CheckList on an existing JList, which keeps its place in the caller's layout.
	 */
	public static class Builder {

		private final JList<?> list;

		public Builder(JList<?> list) {
			this.list = list;
		}

		@SuppressWarnings("unchecked")
		public <T> CheckList<T> build() {
			return new CheckList<>((JList<T>) list);
		}
	}

	private final JList<T> list;
	private final DefaultListModel<T> model = new DefaultListModel<>();
	private final List<T> data = new ArrayList<>();
	private final Set<T> checked = new HashSet<>();
	private Predicate<? super T> filter;
	private Function<? super T, String> textOf = String::valueOf;

	private CheckList(JList<T> list) {
		this.list = list;
		list.setModel(model);
		list.setCellRenderer(new CheckRenderer());
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				int index = list.locationToIndex(e.getPoint());
				Rectangle bounds = index < 0 ? null : list.getCellBounds(index, index);
				if (bounds != null && bounds.contains(e.getPoint())) {
					toggle(model.get(index));
				}
			}
		});
		list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggleChecked");
		list.getActionMap().put("toggleChecked", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				for (T item : list.getSelectedValuesList()) {
					toggle(item);
				}
			}
		});
	}

	/**
	 * The items of the list, in this order. Checked items that are no longer among them are
	 * forgotten.
	 */
	public void setData(Collection<? extends T> items) {
		data.clear();
		data.addAll(items);
		checked.retainAll(new HashSet<>(data));
		refill();
	}

	public void setCheckedItems(Collection<? extends T> items) {
		checked.clear();
		checked.addAll(items);
		list.repaint();
	}

	/**
	 * The checked items, in list order (items hidden by a filter included).
	 */
	public Collection<T> getCheckedItems() {
		List<T> result = new ArrayList<>();
		for (T item : data) {
			if (checked.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Shows only the items the filter accepts (all items for null). Used by the table filter popup.
	 */
	public void setFilter(Predicate<? super T> filter) {
		this.filter = filter;
		refill();
	}

	/**
	 * The items shown now, in list order. Used by the table filter popup.
	 */
	public List<T> getVisibleItems() {
		List<T> result = new ArrayList<>(model.size());
		for (int i = 0; i < model.size(); i++) {
			result.add(model.get(i));
		}
		return result;
	}

	/**
	 * Checks or unchecks every item shown now. Used by the table filter popup.
	 */
	public void setVisibleChecked(boolean check) {
		for (T item : getVisibleItems()) {
			if (check) {
				checked.add(item);
			} else {
				checked.remove(item);
			}
		}
		list.repaint();
	}

	/**
	 * The text shown for an item (String.valueOf by default). Used by the table filter popup.
	 */
	public void setTextFunction(Function<? super T, String> textOf) {
		this.textOf = textOf;
		list.repaint();
	}

	private void toggle(T item) {
		if (!checked.remove(item)) {
			checked.add(item);
		}
		list.repaint();
	}

	private void refill() {
		List<T> visible = new ArrayList<>();
		for (T item : data) {
			if (filter == null || filter.test(item)) {
				visible.add(item);
			}
		}
		model.clear();
		model.addAll(visible);
	}

	private class CheckRenderer implements ListCellRenderer<T> {

		private final JCheckBox box = new JCheckBox();

		@Override
		public Component getListCellRendererComponent(JList<? extends T> l, T value, int index, boolean isSelected,
				boolean cellHasFocus) {
			box.setText(textOf.apply(value));
			box.setSelected(checked.contains(value));
			box.setOpaque(true);
			box.setBackground(isSelected ? l.getSelectionBackground() : l.getBackground());
			box.setForeground(isSelected ? l.getSelectionForeground() : l.getForeground());
			box.setFont(l.getFont());
			box.setEnabled(l.isEnabled());
			return box;
		}
	}
}
