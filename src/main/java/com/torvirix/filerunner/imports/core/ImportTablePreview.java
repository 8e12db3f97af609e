/*
 * Holds the header names and data rows of an import preview, and wires a JTable to a
 * PreviewTableModel built over them. setModelData has to run first: it creates the model, a
 * ColumnSelected and a Column list, and hands the same selection object and list to the settings,
 * to the header renderers and to the header click listener. editColumns edits names, types and
 * selection in a dialog, and on acceptance writes them back to the settings, the grid headers and
 * the model. resetDataTypes and detectTypes only rewrite row 0, which holds one type entry per
 * column.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.filerunner.core.ListTableElementModel;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.table.TableColumnExt;

public class ImportTablePreview 
{
    /**
     * Each element is one data row, which PreviewTableModel casts to a Vector and reads by column
     * index.
     */
    private final Vector data    = new Vector();
    /**
     * Column header values; their count sets the column count of the model and of the
     * ColumnSelected built in setModelData.
     */
    private final Vector headers = new Vector();

    /**
     * Assigned only by setModelData, so getDataModel returns null before that call.
     */
    private PreviewTableModel dataModel;

    public Vector getData()
    {
        return data;
    }

    public Vector getHeaders()
    {
        return headers;
    }

    /**
     * Shows a dialog with one row per entry of settings.dbColumns (selected, name, type). Status 1
     * counts as acceptance and is the only case that changes settings, the grid headers or the
     * grid model.
     */
    public void editColumns(AColumnSettings settings,
                            final JTable gridTable)
    {
        JMemoryDialog dialog  = new JMemoryDialog(null, "Edit columns", true, "edit-columns");
        JPanel pan             = new JPanel();
        VTable vt              = new VTable();
        JScrollPane scrollPane = new JScrollPane(vt);
        pan.setLayout(new BorderLayout());
        pan.add(scrollPane, BorderLayout.CENTER);
        dialog.setContent(pan, true);

        // Dialog rows are ColumnEdit objects, and the cell column index is matched against the
        // ColumnEdit constants.
        ListTableElementModel<ColumnEdit, String> mod = new ListTableElementModel<ColumnEdit, String>()
        {
          @Override
          public Object getValueAt(int r, int c)
          {
            ColumnEdit sel = getValueAt(r);
            switch (c)
            {
              case ColumnEdit.SELECTED: return sel.selected;
              case ColumnEdit.NAME:     return sel.name;
              case ColumnEdit.DATATYPE: return sel.col;
              default: throw new RuntimeException("Unknown column: " + c);
            }
          }

          @Override
          public void setValueAt(Object value, int r, int c)
          {
            ColumnEdit sel = getValueAt(r);
            switch (c)
            {
              case ColumnEdit.SELECTED: sel.selected = (Boolean)value; break;
              case ColumnEdit.NAME:     sel.name     = (String)value; break;
              // A String or a ColumnType becomes a new Column that keeps the old column's name,
              // and a Column value is stored as given.
              case ColumnEdit.DATATYPE:
                Column o = sel.col;
                Column _default = null;
                if (value instanceof String)
                  _default = new Column(o.getName(), (String)value);
                else if (value instanceof ColumnType)
                  _default = new Column(o.getName(), (ColumnType)value);
                else if (value instanceof Column)
                  _default = (Column)value;

                sel.col = _default;
              break;
              default: throw new RuntimeException("Invalid column");
            }
          }

            @Override
            public Class<?> getColumnClass(int column) {
                switch (column)
                {
                  case ColumnEdit.SELECTED: return Boolean.class;
                  case ColumnEdit.NAME:     return String.class;
                  case ColumnEdit.DATATYPE: return Column.class;
                  default: throw new RuntimeException("Unknown column: " + column);
                }
            }

            // Every cell is editable here, unlike PreviewTableModel, which allows edits only in
            // row 0.
            @Override
            public boolean isCellEditable(int rowIndex, int column) {
                return true;
            }
        };

        // ColumnSelected is indexed from 1, so list entry i reads selection index i+1; for
        // example, db column 0 uses index 1.
        for (int i=0;i<settings.dbColumns.size();i++)
        {
          ColumnEdit ce = new ColumnEdit();
          ce.selected = settings.columnSelected.isSelected(i+1);
          ce.name = settings.dbColumns.get(i).getName();

          // Edits replace ce.col rather than touching settings.dbColumns, so cancelling the dialog
          // leaves the settings as they were.
          Column col = new Column(settings.dbColumns.get(i).getName(), settings.dbColumns.get(i));
          ce.col = col;

          mod.addRow(ce);
        }

        ColumnEditor cellEditor = new ColumnEditor();

        mod.setColumns(Arrays.asList("Selected", "Name", "Data type"));

        vt.setModel(mod);

        TableColumnExt col = (TableColumnExt)vt.getColumnModel().getColumn(ColumnEdit.DATATYPE);

        // Passing false makes every row of the type column render as a type, since every row here
        // holds a Column.
        col.setCellRenderer(new PreviewTableRenderer(false));
        col.setCellEditor(cellEditor);

        // 640x480 is used only when no stored size was applied to the dialog.
        if (!dialog.isSizeSetFromSettings())
          dialog.setSize(640, 480);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        if (dialog.getReturnStatus() == 1)
        {
          // Save which columns is selected
          TableColumnModel columnModel = gridTable.getColumnModel();
          // Dialog row i belongs to model column i; convertColumnIndexToView finds where that
          // column is shown if the user moved it. The tooltip keeps the previous header, so
          // renaming "A" to "id" gives "id, original: A".
          for (int i=0;i<mod.getRowCount();i++)
          {
            ColumnEdit  ce  = mod.getValueAt(i);
            settings.columnSelected.setSelected(i+1, ce.selected);
            settings.dbColumns.set(i, new Column(ce.name, ce.col));

            TableColumn columnView = columnModel.getColumn(gridTable.convertColumnIndexToView(i));
            String headerValue = columnView.getHeaderValue().toString();
            columnView.setHeaderValue(ce.name);
            if (columnView instanceof TableColumnExt)
              ((TableColumnExt)columnView).setToolTipText(ce.name + ", original: " + headerValue);
          }

          TableModel model = gridTable.getModel();
          if (model instanceof PreviewTableModel)
          {
            PreviewTableModel tModel = (PreviewTableModel)model;

            // Both lists are emptied and refilled in dialog row order, so column names and the
            // type row match the edited values.
            tModel.getColumns().clear();
            tModel.getColumns().addAll(mod.getDataVector().stream().map(m -> m.name).collect(Collectors.toList()));

            tModel.getDbColumns().clear();
            tModel.getDbColumns().addAll(mod.getDataVector().stream().map(m -> new Column(m.name, m.col)).collect(Collectors.toList()));
          }

          // Header values were changed directly without a model event, so the table and its header
          // are repainted explicitly.
          gridTable.repaint();
          gridTable.getTableHeader().repaint();
        }
    }

    /**
     * Edit-object
     *
     */
    class ColumnEdit
    {
      /**
       * Cell column indexes of the dialog, shared by getValueAt, setValueAt, getColumnClass and
       * the lookup of the type column.
       */
      public static final int SELECTED = 0;
      public static final int NAME = 1;
      public static final int DATATYPE = 2;
      boolean selected;
      String name;
      Column col;
    }

    /**
     * Binds gridTable to a new model over headers and data. With resizeAt 10 and 12 headers, auto
     * resize is switched off, so columns keep their width; with 10 or fewer they are squeezed to
     * fit.
     */
    public void setModelData(final JTable gridTable, AColumnSettings exportSettings, int resizeAt)
    {
        // Set auto resize to avoid horizontal scrolling
        if (headers.size() > resizeAt)
          gridTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        else
          gridTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        // One selection object is shared by the settings, each header renderer and the click
        // listener, so a click shows up in all of them.
        final ColumnSelected columnSelected = new ColumnSelected(headers.size());
        exportSettings.setColumnSelected(columnSelected);

        // The same list goes to the settings and to the model, so type edits made through the
        // model are visible in settings.dbColumns.
        List<Column> dbColumns = new ArrayList<Column>();
        exportSettings.setDbColumns(dbColumns);

        dataModel = new PreviewTableModel(headers, data, dbColumns);
        gridTable.setModel(dataModel);
        ColumnEditor cellEditor = new ColumnEditor();
        PreviewTableRenderer defCellRenderer = new PreviewTableRenderer(true);

        // The loop relies on the model having exactly headers.size() columns, which holds because
        // the model's columns are this headers vector.
        for (int i=0;i<headers.size();i++)
        {
          TableColumnExt col = (TableColumnExt)gridTable.getColumnModel().getColumn(i);
          col.setHeaderRenderer(new HeaderRenderer(columnSelected));
          col.setToolTipText(headers.get(i) + "");
          col.setCellRenderer(defCellRenderer);
          col.setCellEditor(cellEditor);

          // Add as default in listing
          dbColumns.add(new Column(headers.get(i)+"", ColumnType.TEXT));
        }

        // Toggle column selection when the header is clicked
        gridTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
              TableColumnModel columnModel = gridTable.getColumnModel();
              // The x position is turned into a view column and then a model column, so toggling
              // stays correct after columns are moved; +1 matches the 1-based ColumnSelected.
              int viewColumn = columnModel.getColumnIndexAtX(e.getX());
              int column = gridTable.convertColumnIndexToModel( viewColumn );
              columnSelected.toggle(column+1);
              ((JTableHeader)e.getSource()).repaint();
            }
        });
    }

    /**
     * Asks for confirmation, then sets the data type row of every column, or only of the columns
     * whose type was detected, to TEXT. Closing the dialog returns -1, which matches neither
     * branch, so nothing changes.
     */
    public void resetDataTypes(JTable previewTable)
    {
      TableModel model = previewTable.getModel();
      if (model instanceof PreviewTableModel)
      {
        PreviewTableModel tModel = (PreviewTableModel)model;

        Object[] options = { "Reset all", "Only reset autodetected", "Cancel" };
        int answer = JOptionPane.showOptionDialog(null,
                                                  "Do you want to reset all datatypes?", "Reset datatypes", JOptionPane.YES_NO_CANCEL_OPTION,
                                                  JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);

        // Index 2 is the "Cancel" option.
        if (answer == 2) return;

        // JTable.setValueAt takes a view index and converts it itself, while isDetectedType takes
        // a model index, hence the explicit conversion in the second branch.
        for (int i=0;i<tModel.getColumnCount();i++)
        {
          if (answer == 0)
          {
            previewTable.setValueAt(ColumnType.TEXT, 0, i);
          }
          else if (answer == 1 && tModel.isDetectedType(previewTable.convertColumnIndexToModel(i)))
          {
            previewTable.setValueAt(ColumnType.TEXT, 0, i);
          }
        }
      }
    }

    public void detectTypes(JTable previewTable)
    {
      TableModel model = previewTable.getModel();
      if (!(model instanceof PreviewTableModel)) return;
      PreviewTableModel tModel = (PreviewTableModel)model;

      List<StringDataTypeDetector> detectors = new ArrayList<StringDataTypeDetector>();
      for (int i=0;i<tModel.getColumnCount();i++)
      {
        StringDataTypeDetector detector = new StringDataTypeDetector(); // one detector per column
        detectors.add(detector);

        // row 0 holds the data types, values start at row 1
        for (int j=1;j<tModel.getRowCount();j++)
        {
          Object valueAt = tModel.getValueAt(j, i);
          if (valueAt != null)
          {
            // When addValue returns false, scanning of this column stops and the preferred type
            // comes from the values added so far; null cells are skipped.
            if (!detector.addValue(valueAt.toString()))
              break;
          }
        }

        ColumnType preferredType = detector.getPreferredType();
        // setDetectedType writes row 0 and marks the column as detected, which resetDataTypes
        // reads for its "Only reset autodetected" option.
        tModel.setDetectedType(preferredType, i);
      }

      // Refresh the data type row
      previewTable.tableChanged(new TableModelEvent(previewTable.getModel(), 0));
    }

    public PreviewTableModel getDataModel() 
    {
      return dataModel;
    }
}
