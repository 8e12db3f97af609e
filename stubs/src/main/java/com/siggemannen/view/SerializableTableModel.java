// Stand-in for the outside library com.siggemannen.view: a table model that can be serialized without its listeners.
package com.siggemannen.view;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.EventListener;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Keeps its listeners (tables and the like) in a transient list, so serializing the model (it is
 * put on the clipboard) does not drag the views along. A deserialized model starts without listeners.
 */
public abstract class SerializableTableModel extends AbstractTableModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient EventListenerList modelListeners = new EventListenerList();

	@Override
	public void addTableModelListener(TableModelListener l) {
		modelListeners.add(TableModelListener.class, l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		modelListeners.remove(TableModelListener.class, l);
	}

	@Override
	public TableModelListener[] getTableModelListeners() {
		return modelListeners.getListeners(TableModelListener.class);
	}

	@Override
	public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
		return modelListeners.getListeners(listenerType);
	}

	@Override
	public void fireTableChanged(TableModelEvent e) {
		Object[] listeners = modelListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TableModelListener.class) {
				((TableModelListener) listeners[i + 1]).tableChanged(e);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		modelListeners = new EventListenerList();
	}
}
