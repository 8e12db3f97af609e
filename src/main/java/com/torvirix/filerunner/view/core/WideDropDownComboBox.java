package com.torvirix.filerunner.view.core;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ItemEvent;
import java.util.function.Function;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Combo box whose drop down may be wider than the box itself, so long items stay readable in a
 * narrow toolbar. While suspended it fires no action or item events, so the selection can be set
 * from code without reaching the listeners.
 */
public class WideDropDownComboBox<E> extends JComboBox<E> {

	private boolean suspended;
	private boolean wide;
	private Function<Object, String> labeler;
	private int popupWidth;

	public WideDropDownComboBox() {
		super();
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				if (wide) {
					widenPopup();
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	public WideDropDownComboBox(ComboBoxModel<E> model) {
		this();
		setModel(model);
	}

	/**
	 * The drop down grows to the widest item as the renderer draws it.
	 */
	public void adjustDropDownMenuWidth() {
		this.labeler = null;
		this.wide = true;
	}

	/**
	 * The drop down grows to the widest label the labeler gives for the items.
	 */
	public void adjustDropDownMenuWidth(Function<Object, String> labeler) {
		this.labeler = labeler;
		this.wide = true;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	@Override
	protected void fireActionEvent() {
		if (!suspended) {
			super.fireActionEvent();
		}
	}

	@Override
	protected void fireItemStateChanged(ItemEvent e) {
		if (!suspended) {
			super.fireItemStateChanged(e);
		}
	}

	/**
	 * Widest item in pixels, measured when the drop down opens so later model changes count.
	 */
	@SuppressWarnings("unchecked")
	private int itemsWidth() {
		int max = 0;
		ComboBoxModel<E> model = getModel();
		if (labeler != null) {
			FontMetrics fm = getFontMetrics(getFont());
			for (int i = 0; i < model.getSize(); i++) {
				String label = labeler.apply(model.getElementAt(i));
				max = Math.max(max, fm.stringWidth(label == null ? "" : label));
			}
			// room for the cell insets of the default renderer
			max += 8;
		} else {
			ListCellRenderer<? super E> renderer = getRenderer();
			JList<E> list = new JList<>();
			list.setFont(getFont());
			for (int i = 0; i < model.getSize(); i++) {
				Component c = renderer.getListCellRendererComponent(list, model.getElementAt(i), i, false, false);
				max = Math.max(max, c.getPreferredSize().width);
			}
		}
		return max;
	}

	/**
	 * The popup takes its width from getSize() while it is placed, so the wider size is reported
	 * only between the popup event and the end of the current event.
	 */
	@Override
	public Dimension getSize() {
		Dimension size = super.getSize();
		if (popupWidth > 0) {
			size.width = Math.max(size.width, popupWidth);
		}
		return size;
	}

	private void widenPopup() {
		int scrollBar = 0;
		if (getModel().getSize() > getMaximumRowCount()) {
			Object width = UIManager.get("ScrollBar.width");
			scrollBar = width instanceof Integer ? (Integer) width : 16;
		}
		popupWidth = itemsWidth() + scrollBar + 4;
		SwingUtilities.invokeLater(() -> popupWidth = 0);
	}
}
