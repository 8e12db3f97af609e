/*
 * Persists each table's column layout (order, visibility, width) in a JSON file through
 * GsonFactory, keyed by a caller-chosen identifier, and reapplies it later. The constructor reads
 * the whole file once into mainSetting. saveSettings captures a table's column model as a Setting,
 * replaces that identifier's entry and rewrites the whole file. restoreSettings reorders the
 * table's columns by saved view index, then applies saved visibility and widths. Marked as a Guice
 * singleton, so injected users share one in-memory settings object.
 */
package com.torvirix.filerunner.view.core;

import com.google.inject.Singleton;
import com.torvirix.filerunner.core.GsonFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;

@Singleton
public class TableSerializer implements ITableSerializer{
	private static final String DEFAULT_FILE = "db/tviews.json";
	

	/**
	 * Holds every table's settings; saveSettings changes it under the instance lock, while
	 * restoreSettings reads it without taking that lock.
	 */
	private TableSettings mainSetting;
	private String file;
	
	
	public static class TableSettings{
		/**
		 * Keyed by the table identifier given to saveSettings and restoreSettings.
		 */
		Map<String, Setting> settings = new HashMap<>();
	}
	
	public static class Setting{
		private String identifier;
		/**
		 * Keyed by column identifier, so two columns with the same identifier leave only the last
		 * one stored.
		 */
		private Map<String, Column> columns = new HashMap<>();
		
		public String getIdentifier() {
			return identifier;
		}
		
		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}
		
		public Map<String, Column> getColumns() {
			return columns;
		}
		
		public void setColumns(Map<String, Column> columns) {
			this.columns = columns;
		}
	}
	
	public static class Column{
		private String identifier;
		
		/** model index = position in the column model **/
		private int modelIndex;
		
		/** view index is real view order based on drag order **/
		private int viewIndex;
		private boolean visible;
		/**
		 * Width in pixels; a value of zero or less is not applied on restore.
		 */
		private int width;
		
		
		public String getIdentifier() {
			return identifier;
		}
		
		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}
		
		public int getModelIndex() {
			return modelIndex;
		}
		
		public void setModelIndex(int modelIndex) {
			this.modelIndex = modelIndex;
		}
		
		public int getViewIndex() {
			return viewIndex;
		}
		
		public void setViewIndex(int viewIndex) {
			this.viewIndex = viewIndex;
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		public int getWidth() {
			return width;
		}
		
		public void setWidth(int width) {
			this.width = width;
		}
	}

	public TableSerializer(){
		this(DEFAULT_FILE);
	}
	
	public TableSerializer(String file){
		this.file = file;
		try {
			// Any failure while reading, such as a missing file or unreadable JSON, starts with
			// empty settings.
			mainSetting = GsonFactory.read(file, TableSettings.class);
		}
		catch (Exception e) {
			mainSetting = new TableSettings();
		}
	}


	@Override
	public synchronized void saveSettings(JTable jt, String identifier) {
		// A null table removes that identifier's entry; the file is still rewritten.
		if(jt == null)
			mainSetting.settings.remove(identifier);
		else {
			Setting s = getSettingFromTable(jt, identifier);
			mainSetting.settings.put(s.identifier, s);
		}
		
		store();		
	}
	

	protected Setting getSettingFromTable(JTable t, String id) {
		Setting s = new Setting();
		s.identifier = id;
		TableColumnModel columnModel = t.getColumnModel();
		// A SwingX model's getColumns(true) includes hidden columns, so their width and visibility
		// are saved too.
		List<TableColumn> columns = columnModel instanceof TableColumnModelExt ? ((TableColumnModelExt)columnModel).getColumns(true) :  Collections.list(columnModel.getColumns());
		for (int i = 0; i < columns.size(); i++) {			
			TableColumn tc = columns.get(i);
			Column c = new Column();
			// The cast needs a String identifier; any other identifier type throws
			// ClassCastException.
			c.identifier = (String) tc.getIdentifier();
			// Stores the position in this list, not TableColumn.getModelIndex.
			c.modelIndex = i;
			c.viewIndex = t.convertColumnIndexToView(i);
			if (tc instanceof TableColumnExt)  {
				TableColumnExt tableColumnExt = (TableColumnExt) tc;
				c.visible = tableColumnExt.isVisible();
			} 
			else {
				// A plain column counts as visible only when it has a view position, since
				// convertColumnIndexToView returns -1 otherwise.
				c.visible = c.viewIndex != -1;
			}
			c.width = tc.getWidth();
			s.columns.put(c.identifier, c);
		}
		return s;
	}

	@Override
	public void restoreSettings(JTable jt, String identifier) {
		if(mainSetting == null){
			return ;
		}
		// An unknown identifier leaves the table as it is.
		Setting setting = mainSetting.settings.get(identifier);		
		if(setting == null){
			return;
		}

		// bubble columns into their saved view order, hidden and unknown columns to the end
		for (int i = 0; i < jt.getColumnCount(); i++)
			for (int j = 0; j < jt.getColumnCount()-1; j++) {
				// Each pass of adjacent swaps moves a column right when it has no saved entry but
				// its neighbour does, when it was saved hidden, or when its saved view index is
				// larger. Example: saved A=2, B=0, C=1 with current order A,B,C; pass one swaps A
				// with B, then A with C, giving B,C,A.
				TableColumnModel columnModel = jt.getColumnModel();
				Column col1 = setting.columns.get(columnModel.getColumn(j).getIdentifier());
				Column col2 = setting.columns.get(columnModel.getColumn(j+1).getIdentifier());
				if(col1 == null && col2 != null || 
						col1 != null && ! col1.visible || 
						(col1!= null && col2 != null && col1.viewIndex > col2.viewIndex))
					jt.moveColumn(j, j+1);

			}

		TableColumnModel columnModel = jt.getColumnModel();
		// Hidden columns are included here so that columns saved as visible can be shown again.
		List<TableColumn> columns = columnModel instanceof TableColumnModelExt ? ((TableColumnModelExt)columnModel).getColumns(true) :  Collections.list(columnModel.getColumns());
		for (int i = 0; i < columns.size(); i++) {			
			TableColumn tc = columns.get(i);
			String columnId = (String) tc.getIdentifier();
			if (columnId == null) continue;
			Column colsetting = setting.columns.get(columnId);
			if (colsetting == null) continue;
			if(tc instanceof TableColumnExt){
				TableColumnExt ext = (TableColumnExt)tc;
				ext.setVisible(colsetting.isVisible());
			}
			// Preferred width is set as well, so the width holds when the table lays out its
			// columns again.
			if(colsetting.width > 0) {
				tc.setWidth(colsetting.width);
				tc.setPreferredWidth(colsetting.width);
			}
		}

	}
	
	void store(){
		// Writes every table's settings, not only the one that changed.
		GsonFactory.write(file,  mainSetting);
	}
}
