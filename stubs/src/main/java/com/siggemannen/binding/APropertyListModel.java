// Stand-in for the outside library com.siggemannen.binding: a list and combo box model over a bounded list
// property, whose selection is the property's current element.
package com.siggemannen.binding;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

@SuppressWarnings("serial")
public class APropertyListModel<E> extends AbstractListModel<E> implements ComboBoxModel<E> {

	private final AModel.BoundedListProperty<E> property;
	private final List<BiConsumer<E, Integer>> selectionListeners = new CopyOnWriteArrayList<>();

	public APropertyListModel(AModel.BoundedListProperty<E> property) {
		this.property = property;
		property.addObserver(new AModel.ListObserver() {

			@Override
			public void structureChanged() {
				fireContentsChanged(APropertyListModel.this, -1, -1);
				fireSelectionListeners();
			}

			@Override
			public void selectionChanged() {
				fireSelectionToCombos();
				fireSelectionListeners();
			}

			@Override
			public void intervalAdded(int index0, int index1) {
				fireIntervalAdded(APropertyListModel.this, index0, index1);
			}

			@Override
			public void intervalRemoved(int index0, int index1) {
				fireIntervalRemoved(APropertyListModel.this, index0, index1);
			}

			@Override
			public void contentsChanged(int index0, int index1) {
				fireContentsChanged(APropertyListModel.this, index0, index1);
			}
		});
	}

	@Override
	public int getSize() {
		return property.size();
	}

	@Override
	public E getElementAt(int index) {
		return property.getRowAt(index);
	}

	/**
	 * Null (a combo box's "no selection") leaves the current element: the properties of the
	 * current element always have one to read.
	 */
	@Override
	public void setSelectedItem(Object item) {
		if (item != null) {
			property.setCurrent(item, null);
		}
	}

	@Override
	public E getSelectedItem() {
		return property.getCurrent();
	}

	/**
	 * The live list of the bean; empty while there is none.
	 */
	public List<E> getObject() {
		List<E> list = property.getValue();
		return list == null ? Collections.emptyList() : list;
	}

	public void addElement(E element) {
		property.add(element);
	}

	public void removeElement(Object element) {
		property.remove(element);
	}

	public void clearAndSetNew(List<E> values) {
		property.clearAndSetNew(values);
	}

	public void removeCurrentElement() {
		E current = getSelectedItem();
		if (current != null) {
			property.remove(current);
		}
	}

	public void moveCurrentElement(boolean up) {
		property.moveCurrent(up);
	}

	/**
	 * Redraws the row of the current element after one of its properties changed.
	 */
	public void currentElementUpdated() {
		property.currentUpdated();
	}

	/**
	 * Called with the current element and its index (-1 when there is none) whenever the
	 * selection or the list changes.
	 */
	public void addSelectionChangeListener(BiConsumer<E, Integer> listener) {
		selectionListeners.add(listener);
	}

	AModel.BoundedListProperty<E> property() {
		return property;
	}

	private void fireSelectionListeners() {
		E current = getSelectedItem();
		int index = current == null ? -1 : getObject().indexOf(current);
		for (BiConsumer<E, Integer> l : selectionListeners) {
			l.accept(current, index);
		}
	}

	/**
	 * A combo box learns about a new selection from a contentsChanged(-1, -1) event. Lists (and
	 * their sorters) would take that event as "all rows changed", so only combo boxes get it.
	 */
	private void fireSelectionToCombos() {
		ListDataEvent e = null;
		for (ListDataListener l : getListDataListeners()) {
			if (l instanceof JComboBox) {
				if (e == null) {
					e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
				}
				l.contentsChanged(e);
			}
		}
	}
}
