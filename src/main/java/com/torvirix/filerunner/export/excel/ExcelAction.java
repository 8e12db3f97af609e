/*
 * Exports result tables to an .xlsx file, and when more than one result is exported it first shows
 * a modal dialog in which the user can pick, for each result, a column that names its sheet.
 * getPreferences builds that dialog and turns the choices into an ExcelSetting. getFile reads the
 * same setting: a cancelled setting makes it return null without asking for a file, and anything
 * else opens a chooser filtered to .xlsx.
 */
package com.torvirix.filerunner.export.excel;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.ResultSetTableModelRenderer;
import com.siggemannen.core.Tuple;
import com.torvirix.filerunner.core.ListTableElementModel;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.renderer.DefaultListRenderer;

@Singleton
public class ExcelAction extends ExportAction<ExcelSetting> {
    /**
     * Text shown for the null choice, which leaves the exporter to keep the workbook's own
     * generated sheet name.
     */
    private static final String DEFAULT_SHEET_NAME = "(Default sheet name)";
    private static final String EXCEL_EXTENSION = ".xlsx";
    private final JFrame mainFrame;

    @Inject
    public ExcelAction(@Named("mainFrame") JFrame mainFrame) {
        // The exporter instance goes to the superclass, and mainFrame is kept as the parent window
        // for the sheet-name dialog.
        super("Excel", new ExcelExporter(), mainFrame);
        this.mainFrame = mainFrame;
    }

    @Override
    public String getFile(ExcelSetting preferences) {
        // Null preferences, returned when there is at most one result, still lead to the file
        // chooser; only an explicit cancel skips it.
        if(preferences != null && preferences.isCancelled()) {
            return null;
        }
        // substring(1) drops the leading dot, so the filter gets the bare extension "xlsx".
        return getFileToExportTo(new FileNameExtensionFilter("Excel file (*" + EXCEL_EXTENSION + ")", EXCEL_EXTENSION.substring(1)));
    }

    @Override
    public ExcelSetting getPreferences(List<IResultSetTable> model, boolean selectionOnly) {
        // For a null, empty or single-result list no dialog is shown, and the method returns null
        // so every sheet keeps its default name.
        if(model != null && model.size() > 1) {
            // create popup for user to choose a sheet name in the excel file
            JMemoryDialog memory = new JMemoryDialog(mainFrame, "Columns for sheet name", true, "excelActionSetting");
            // The 640x480 size is only a fallback for when no size is stored under the
            // "excelActionSetting" key.
            if(!memory.isSizeSetFromSettings()) {
                memory.setSize(640, 480);
            }

            // Each row pairs a result with the index of the column chosen for its sheet name, or
            // null while no column is chosen.
            ListTableElementModel<Tuple<IResultSetTable, Integer>, String> sheetModel = new ListTableElementModel<Tuple<IResultSetTable, Integer>, String>(Arrays.asList("Result", "Sheet name")) {
                @Override
                public Object getValueAt(int row, int column) {
                    switch (column) {
                        case 0:
                            return getValueAt(row).first();
                        case 1:
                            return getValueAt(row).second();
                    }
                    return null;
                }

                @Override
                public void setValueAt(Object aValue, int row, int column) {
                    // aValue is the combo's selection, an Integer or null, and it replaces the
                    // row's tuple while the result stays the same.
                    dataVector.set(row, Tuple.of(getValueAt(row).first(), (Integer)aValue));
                }

                @Override
                public boolean isCellEditable(int row, int column) {
                    // Only the sheet-name column can be edited; the result column is display only.
                    if(column == 1) {
                        return true;
                    }
                    return false;
                }
            };

            for(IResultSetTable rs : model) {
                // Rows start with null, so an untouched row exports under the default sheet name.
                sheetModel.addRow(Tuple.of(rs, null));
            }

            final ExcelSettingsView esv = new ExcelSettingsView();
            memory.getContentPane().add(esv);
            esv.columnTable.setModel(sheetModel);


            esv.columnTable.getColumn(0).setCellRenderer(new ResultSetTableModelRenderer());

            // refills the shared combobox with the columns of the edited row on each activation
            JComboBox<Integer> columnCombo = new JComboBox<>();
            DefaultCellEditor comboEditor = new DefaultCellEditor(columnCombo) {
                @Override
                public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                    // The renderer captures the edited row, so index labels are looked up in that
                    // row's own result, whose columns may differ from other rows.
                    columnCombo.setRenderer(new DefaultListRenderer() {
                        @Override
                        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                            JLabel jl = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                            if(value != null) {
                                jl.setText(model.get(row).getColumnName((Integer)value));
                            }
                            else {
                                jl.setText(DEFAULT_SHEET_NAME);
                            }
                            return jl;
                        }
                    });

                    Vector<Integer> columnIndexes = new Vector<>();
                    // The leading null entry lets the user return to the default name; for a
                    // result with 3 columns the choices are [null, 0, 1, 2].
                    columnIndexes.add(null);
                    for (int i = 0; i < model.get(row).getColumnCount(); i++) {
                        columnIndexes.add(i);
                    }

                    columnCombo.setModel(new DefaultComboBoxModel<>(columnIndexes));
                    return columnCombo;
                }
            };

            esv.columnTable.getColumn(1).setCellEditor(comboEditor);
            // Shows the chosen index as the column's name, or as the default-name text when
            // nothing is chosen.
            esv.columnTable.getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    JLabel jl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    if(value != null) {
                        try {
                            jl.setText(model.get(row).getColumnName((Integer)value));
                        } catch(Exception e) {

                        }
                    }
                    else {
                        jl.setText(DEFAULT_SHEET_NAME);
                    }
                    return jl;
                }
            });

            memory.addOKAction(esv.exportButton);
            memory.addCancelAction(esv.cancelButton);
            memory.centerOnCorrectScreen(container);
            memory.setVisible(true);

            // A return status of 1 is the confirmed case; any other way of closing the dialog
            // falls through to the cancelled setting.
            if(memory.getReturnStatus() == 1) {
                // Each row becomes one sheet name in result order: null when no column was chosen,
                // otherwise the first row's display value in that column, or the column name if
                // the result has no rows or that value is null. For example, with column "Region"
                // chosen and a first-row value of "North", the name is "North"; an empty result
                // gives "Region".
                return new ExcelSetting(sheetModel.getDataVector().stream().map(t -> {
                    if(t.second() == null) {
                        return null;
                    }

                    IResultSetTable first = t.first();
                    if(first.getRowCount() > 0) {
                        String valueAt = first.getValueForDisplay(0, t.second());
                        if(valueAt != null) {
                            return valueAt;
                        }
                    }

                    return first.getColumnName(t.second());
                }).collect(Collectors.toList()));
            }

            // A cancelled setting makes getFile return null, so no file is asked for.
            return ExcelSetting.cancelled();

        }

        return null;
    }


    @Override
    public String getIcon() {
        return "xls.png";
    }
}
