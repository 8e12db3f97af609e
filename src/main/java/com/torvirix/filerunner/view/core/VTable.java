/*
 * JXTable that sets a lighter grid colour in every constructor and shows the full text of a
 * truncated cell in a focusable tip on hover. Its column-control button has a scrolling popup, and
 * creating it also binds a find-column keyboard shortcut. The static block installs
 * FixedSearchFactory as the SwingX search factory once, when the class loads, which changes the
 * global SearchFactory instance for every caller.
 */
package com.torvirix.filerunner.view.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.fife.ui.rsyntaxtextarea.focusabletip.FocusableComponentTip;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.search.SearchFactory;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.ColumnControlPopup;

public class VTable extends JXTable{

	static{
		SearchFactory.setInstance(new FixedSearchFactory());
	}

	/**
	 * Key shared by the action map and input map entries below.
	 */
	private static final String FIND_COLUMN_ACTION = "column..1.findColumns";

	/**
	 * One tip owned by this table and reused for every hover.
	 */
	private final FocusableComponentTip focusableTip = new FocusableComponentTip(this, null);

	public VTable()
	{
		super();
		setGridColor();
	}

	public VTable(TableModel dm)
	{
		super(dm);
		setGridColor();
	}

	public VTable(TableModel dm, TableColumnModel cm)
	{
		super(dm, cm);
		setGridColor();
	}

	public VTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm)
	{
		super(dm, cm, sm);
		setGridColor();
	}

	private void setGridColor(){
		setGridColor(new Color(223, 220, 214));		
	}

	@Override
	public String getToolTipText(MouseEvent event)
	{
		// A tooltip from super, such as one set by the renderer, takes precedence.
		String tip = super.getToolTipText(event);
		if (tip != null)
			return tip;
		Point p = event.getPoint();
		int row = rowAtPoint(p);
		int column = columnAtPoint(p);
		if (row != -1 && column != -1)
		{
			TableCellRenderer renderer = getCellRenderer(row, column);
			// The cell is rendered only to measure its preferred width; it is rendered as
			// unselected and unfocused.
			Component c = renderer.getTableCellRendererComponent(this, getValueAt(row, column), false, false, row, column);
			String text = null;
			// only show the full text when the cell is too narrow for it
			if (c.getPreferredSize().width > getCellRect(row, column, false).width)
			{				
				// Only JLabel and JButton texts are used; other components give no tip.
				if(c instanceof JLabel){
					text = ((JLabel)c).getText();
				}
				if(c instanceof JButton){
					text = ((JButton)c).getText();
				}
			}

			// When the cell fits or has no text, any open tip window is closed.
			if (text != null)
			{
				focusableTip.setImageBase(null);
				focusableTip.toolTipRequested(p, text);
			}
			else if (focusableTip != null)
				focusableTip.possiblyDisposeOfTipWindow();
		}

		// Returning null keeps the standard Swing tooltip from showing alongside the focusable
		// tip.
		return null;
	}

	/**
	 * Besides returning the control, binds menu-shortcut key plus Shift plus F in the table's
	 * focused input map, so the shortcut exists only once the column control has been created.
	 */
	protected JComponent	createDefaultColumnControl() {
		ActionMap map = getActionMap();
		map.put(FIND_COLUMN_ACTION, new FindColumnAction(this));
		this.getInputMap().
		put(
				KeyStroke.getKeyStroke(
						KeyEvent.VK_F,
						Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |  KeyEvent.SHIFT_DOWN_MASK
						),
				FIND_COLUMN_ACTION);
		
		return new VColumnControlButton(this);		
	}	


	/**
	 * Column control button whose popup menu scrolls.
	 */
	public class VColumnControlButton extends ColumnControlButton{

		public VColumnControlButton(JXTable table, Icon icon) {
			super(table, icon);
		} 

		public VColumnControlButton(JXTable table) {
			super(table);
		} 

		@Override
		protected ColumnControlPopup createColumnControlPopup() {
			return new VColumnControlPopup();
		}

		@Override
		protected void populatePopup() {
			super.populatePopup();
			// After the default items are added, the popup menu is wrapped so long column lists
			// scroll; the cast holds because createColumnControlPopup returns VColumnControlPopup.
			MenuScroller.setScrollerFor(((VColumnControlPopup)popup).getPopup(), 20,150,0, 4);
		}

		public class VColumnControlPopup extends ColumnControlButton.DefaultColumnControlPopup{
			public VColumnControlPopup() {
				super();
			}

			/**
			 * Exposes the protected getPopupMenu so the enclosing button can hand it to
			 * MenuScroller.
			 */
			public JPopupMenu getPopup(){
				return getPopupMenu();
			}

		}
	}
}
