/*
 * Wires result grids and their log pane to context menus, clipboard copies, exports and status-bar
 * statistics. handle attaches three listeners: a right-click listener that builds a popup through
 * createMenu, a selection listener that posts row and column counts and numeric aggregates to the
 * status updater, and a double-click listener on the text output that moves the editor caret to an
 * error line. Menu actions lead either to clipboard helpers, which build Transferables from the
 * table's cells, or to exportDataWithOptions, which shows a chooser and passes the checked models
 * to the static exportData. The static exportAction holds the default export choice. The
 * constructor seeds it with an ExcelAction, and each successful non-raw export replaces it.
 */
package com.torvirix.filerunner.view.results;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.MenuAction;
import com.torvirix.filerunner.core.ButtonUtils;
import com.torvirix.filerunner.core.FileTransferable;
import com.torvirix.filerunner.core.ProcessUtils;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.export.ExportResult;
import com.torvirix.filerunner.export.excel.ExcelAction;
import com.torvirix.filerunner.export.raw.RawExportAction;
import com.torvirix.filerunner.sql.Server;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.IStatusUpdater;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.core.TableRowUtilities;
import com.torvirix.filerunner.view.results.export.ChooseDialog;
import com.torvirix.filerunner.view.results.export.FileResult;
import com.torvirix.filerunner.view.results.export.ResultSetTableModelExport;
import com.torvirix.filerunner.view.results.export.ResultSetTableModelExportModel;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenterListHolder;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;
import com.siggemannen.core.Tuple;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.jdesktop.swingx.plaf.basic.core.BasicTransferable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is shared through injection, but the default export choice lives in a static field
 * so the static exportData can read and update it too.
 */
@Singleton
public class ResultTableHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(ResultTableHandler.class);
  private static final ImageIcon EXPORT_ICON = IconUtils.getSmallIcon("export2.png");

  private final JFrame mainFrame;
  private final IStatusUpdater statusUpdater;
  private final IEditorManager editorManager;
  /**
   * Every injected export action. They are listed in the dialog's type combo and searched again to
   * turn the user's pick back into an action.
   */
  private final Set<ExportAction> actions;
  /**
   * Default export action, preselected in the dialog and used by the two-argument exportData. It
   * is null until an ExcelAction is injected or an export succeeds.
   */
  private static ExportAction exportAction;

  @Inject
  public ResultTableHandler(
      @Named("mainFrame") JFrame mainFrame,
      IStatusUpdater statusUpdater,
      IEditorManager editorManager,
      Set<ExportAction> actions) {
    this.mainFrame = mainFrame;
    // If several ExcelActions are present, the last one in the set's iteration order wins; other
    // action types never set the default here.
    for (ExportAction action : actions) {
      if (action instanceof ExcelAction) {
        exportAction = action;
      }
    }
    this.statusUpdater = statusUpdater;
    this.editorManager = editorManager;
    this.actions = actions;
  }

  /**
   * Each call registers new listeners on the table, its selection models and the text pane, so
   * calling it again for the same table adds duplicates.
   */
  public void handle(JTable jt, MultiResultPane pane, Server server, TabContent tc) {
    jt.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent e) {
            // The menu is rebuilt on every right-click so its entries match the current selection.
            if (ButtonUtils.isRightClick(e)) {
              JPopupMenu menu = createMenu(jt, pane, server);
              menu.show(jt, e.getX(), e.getY());
            }
          }
        });
    // One listener watches both row and column selection, so changing either one recomputes the
    // status message.
    ListSelectionListener listener = listener(jt);
    jt.getSelectionModel().addListSelectionListener(listener);
    jt.getColumnModel().getSelectionModel().addListSelectionListener(listener);
    JTextComponent logOutputPane = pane.getTextOutput();
    logOutputPane.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            // Only multi-clicks act; a single click goes straight to the default handling at the
            // end.
            if (e.getClickCount() > 1) {
              // Determine offset to determine where we are in the document
              Position.Bias[] biasRet = new Position.Bias[1];
              JTextComponent c = (JTextComponent) e.getComponent();
              // Maps the click point to a character offset in the log text; a negative result is
              // skipped by the check below.
              int pos = c.getUI().viewToModel(c, e.getPoint(), biasRet);
              if (biasRet[0] == null) {
                biasRet[0] = Position.Bias.Forward;
              }
              if (pos >= 0) {
                // Look up element at this position in default root document
                // element
                int elementIndex = c.getDocument().getDefaultRootElement().getElementIndex(pos);
                Element el = c.getDocument().getDefaultRootElement().getElement(elementIndex);
                Object line = null;
                // Scans the child elements of the clicked paragraph and stops at the first one
                // carrying an ERROR_LINE attribute; the assignment in the condition keeps that
                // value in line.
                for (int subEl = 0; subEl < el.getElementCount(); subEl++) {
                  Element ex = el.getElement(subEl);
                  if ((line = ex.getAttributes().getAttribute("ERROR_LINE")) != null) {
                    break;
                  }
                }
                if (line != null) {
                  // The attribute must be a boxed Long for this cast to unbox. Subtracting one
                  // turns the 1-based line into the editor's 0-based paragraph index, e.g.
                  // ERROR_LINE 12 selects element 11.
                  long textLine = ((long) line) - 1;
                  System.out.println(line);
                  RSyntaxTextArea area = editorManager.getAreaForContent(tc);
                  // The tab may have no editor area, and the target line must exist in the
                  // editor's current text; otherwise the caret is not moved.
                  if (area != null
                      && area.getDocument().getDefaultRootElement().getElementCount() > textLine) {
                    Element el2 = area.getDocument().getDefaultRootElement().getElement((int) textLine);
                    if (el2 != null) {
                      area.setCaretPosition(el2.getStartOffset());
                      area.requestFocusInWindow();
                      // The event is consumed only once the caret has actually moved.
                      e.consume();
                    }
                  }
                }
              }
            }
            super.mouseClicked(e);
          }
        });
  }

  private ListSelectionListener listener(JTable jt) {
    return (e) -> {
      try {
        // Skips intermediate events while a drag selection is in progress, so the work runs once
        // per finished selection change.
        if (e.getValueIsAdjusting()) return;
        // Clears the previous message under this class's key first, so an empty selection or an
        // exception leaves no stale counts behind.
        statusUpdater.removeMessage(getClass().getName());
        // The table model must be a ResultSetTableModel; any other model throws here, and the
        // catch below logs it.
        ResultSetTableModel rstd = (ResultSetTableModel) jt.getModel();
        List<Integer> cols = getSelectedColumns(rstd);
        int columnCount = cols.size();
        if (columnCount == 0) return;
        StringBuilder sb = new StringBuilder();
        Set<FieldType> colTypes = new HashSet<>();
        // Collects the distinct field types of the selected columns, looked up by model index.
        cols.forEach((l) -> colTypes.add(rstd.getFieldType(l)));
        List<Integer> rows = getSelectedRows(rstd);
        if (rows.size() == 0) return;
        // The text carries an HTML entity for spacing; e.g. 3 rows across 2 columns gives "Rows:
        // 3, cols: 2".
        sb.append("Rows: ").append(rows.size()).append(", cols: ").append(columnCount).append("&nbsp;");
        // Statistics are only shown when every selected column is numeric
        if (!colTypes.retainAll(
            Arrays.asList(
                FieldType.SQLFLOAT,
                FieldType.SQLINTEGER,
                FieldType.SQLLONG,
                FieldType.SQLBOOLEAN))) {
          // Reached when retainAll removed nothing, since it returns true only if it dropped a
          // type outside the four listed. MathBuilder then receives every selected cell, row by
          // row, addressed by model indices.
          MathBuilder mb = new MathBuilder();
          for (int row = 0; row < rows.size(); row++) {
            for (int col = 0; col < cols.size(); col++) {
              mb.accept((Number) rstd.getValueAt(rows.get(row), cols.get(col)));
            }
          }
          Double max = mb.max();
          Double min = mb.min();
          // Aggregates are appended only when the builder reported a maximum and more than one
          // cell is selected; a single selected cell gets only the counts.
          if (max != null && (rows.size() > 1 || cols.size() > 1)) {
            sb.append("Sum: ").append(getDecimalString(mb.sum())).append(", ");
            sb.append("Average: ").append(getDecimalString(mb.average())).append(", ");
            sb.append("Max: ").append(getDecimalString(max)).append(", ");
            sb.append("Min: ").append(getDecimalString(min));
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
          }
        }
        statusUpdater.addMessage(sb.toString(), getClass().getName());
      } catch (Exception ex) {
        LOGGER.error("Error while generating data", ex);
      }
    };
  }

  /**
   * Rounds half-up to five decimal places, then drops trailing zeros and avoids exponent notation:
   * 2.0/3 gives 0.66667, and 10.0 gives 10 rather than 1E+1.
   */
  private String getDecimalString(Double d) {
    return BigDecimal.valueOf(d).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
  }

  /**
   * Returns the fixed scale 5 for any table and columns, the same scale getDecimalString uses.
   */
  private int getRounding(IResultSetTable rstd, List<Integer> cols) {
    return 5;
  }

  /**
   * Collects (sort key, item) tuples so that entries added in different branches come out in a
   * fixed order; a null item stands for a separator.
   */
  JPopupMenu createMenu(JTable table, MultiResultPane pane, Server server) {
    IResultSetTable rstm = (IResultSetTable) table.getModel();
    JPopupMenu popup = new JPopupMenu();
    // Either rows or columns being selected counts as a selection, so a column-only selection
    // still gets the selection entries.
    boolean selectionExist = table.getSelectedRowCount() > 0 || table.getSelectedColumnCount() > 0;
    boolean isSingleCellSelected = table.getSelectedRowCount() == 1 && table.getSelectedColumnCount() == 1;
    List<Tuple<Integer, JMenuItem>> menuList = new ArrayList<>();
    // The selected view column is converted to a model index before its field type is read; the
    // XML entry appears only when exactly one cell of type SQLXMLSTRING is selected.
    boolean xmlCellSelected =
        isSingleCellSelected
            && rstm.getFieldType(
                    TableRowUtilities.convertColumnIndexToModel(
                        table.getColumnModel(), table.getSelectedColumn()))
                == FieldType.SQLXMLSTRING;
    if (xmlCellSelected) {
      // Key -100 puts this entry at the top. The new editor tab is named after the column and
      // receives the pretty-printed XML as text/xml content.
      Tuple<Integer, JMenuItem> item =
          item(
              -100,
              new MenuAction(
                  "Open XML data in new window",
                  IconUtils.getSmallIcon("xml.png"),
                  null,
                  () ->
                      editorManager.newFile(
                          rstm.getColumnName(
                              TableRowUtilities.convertColumnIndexToModel(
                                  table.getColumnModel(), table.getSelectedColumn())),
                          getSingleXMLFieldValue(table),
                          "text/xml")));
      menuList.add(item);
    }
    // All six format items are built up front. The selection branch puts all six into its submenu,
    // while the no-selection branch uses only the two whole-table ones.
    JMenuItem copyAsText =
        new JMenuItem(
            new MenuAction("Copy selected data as space padded text", null, null, () -> copyAsText(rstm, true)));
    JMenuItem copyAsTextAll =
        new JMenuItem(new MenuAction("Copy all data as space padded text", null, null, () -> copyAsText(rstm, false)));

    JMenuItem copySelectedAsMarkdownTable =
        new JMenuItem(new MenuAction("Copy selected data as markdown table", null, null, () -> copyAsMarkDown(rstm, true)));
    JMenuItem copyAsMarkdownTable =
        new JMenuItem(new MenuAction("Copy all data as markdown table", null, null, () -> copyAsMarkDown(rstm, false)));

    JMenuItem copySelectedAsMarkdownOldTable =
            new JMenuItem(new MenuAction("Copy selected data as compact table", null, null, () -> copyAsCompact(rstm, true)));
    JMenuItem copyAllAsMarkdownOldTable =
            new JMenuItem(new MenuAction("Copy all data as compact table", null, null, () -> copyAsCompact(rstm, false)));
    if (selectionExist) {
      menuList.add(
          item(
              -50,
              new MenuAction(
                  "Copy selected data with columns",
                  IconUtils.getSmallIcon("table_selection_all.png"),
                  null,
                  () -> putDataToClipboard(getTableRowData(table, true, true)))));
      // For a single XML cell this copies the pretty-printed XML instead of the raw tab-separated
      // cell value.
      menuList.add(
          item(
              -40,
              new MenuAction(
                  "Copy selected data",
                  IconUtils.getSmallIcon("table_selection_block.png"),
                  null,
                  () -> {
                    if (xmlCellSelected) {
                      putDataToClipboard(getSingleXMLField(table));
                    } else {
                      putDataToClipboard(getTableRowData(table, true, false));
                    }
                  })));
      menuList.add(
          item(
              -35,
              new MenuAction(
                  "Copy selected column names",
                  IconUtils.getSmallIcon("table_selection_header.png"),
                  null,
                  () -> putDataToClipboard(getHeaderRowData(table, true)))));
      // The submenu holds three formats, each in a selected and a whole-table variant, with
      // separators between the pairs.
      JMenu copyAs = new JMenu("Copy as...");
      menuList.add(Tuple.of(-33, copyAs));
      copyAs.add(copyAsText);
      copyAs.add(copyAsTextAll);
      copyAs.addSeparator();
      copyAs.add(copySelectedAsMarkdownTable);
      copyAs.add(copyAsMarkdownTable);
      copyAs.addSeparator();
      copyAs.add(copySelectedAsMarkdownOldTable);
      copyAs.add(copyAllAsMarkdownOldTable);

      menuList.add(separator(-30));
      // Exports only the selected part of this one table, with the format combo shown.
      menuList.add(
          item(
              -20,
              new MenuAction(
                  "Export selected data",
                  IconUtils.getSmallIcon("export2.png"),
                  null,
                  () -> exportToPane(server, pane, Arrays.asList(rstm), true, true))));
    } else {
      // Without a selection, header copying covers all columns, and there are no selected-data or
      // export-selected entries.
      menuList.add(
          item(
              -35,
              new MenuAction(
                  "Copy all column names",
                  IconUtils.getSmallIcon("table_selection_header.png"),
                  null,
                  () -> putDataToClipboard(getHeaderRowData(table, false)))));
      JMenu copyAs = new JMenu("Copy as...");
      menuList.add(Tuple.of(-33, copyAs));
      copyAs.add(copyAsTextAll);
      copyAs.add(copyAsMarkdownTable);
      menuList.add(separator(-30));
    }
    // Added in both branches with the largest key, so whole-table export is always the last entry.
    menuList.add(
        item(
            -10,
            new MenuAction(
                "Export whole table",
                IconUtils.getSmallIcon("document_up.png"),
                null,
                () -> exportToPane(server, pane, Arrays.asList(rstm), false, true))));
    // Sorts ascending by key, e.g. -100 XML, -50, -40, -35, -33 submenu, -30 separator, -20, -10.
    // Null items become separators.
    menuList.stream()
        .sorted(Comparator.comparingInt(Tuple::first))
        .map(Tuple::second)
        .forEachOrdered(
            item -> {
              if (item != null) {
                popup.add(item);
              } else {
                popup.addSeparator();
              }
            });
    return popup;
  }

  /**
   * Each exported file is listed in the result pane as a FileResult tied to the server; with no
   * result or no pane, nothing is added.
   */
  private void exportToPane(
      Server server, MultiResultPane pane, List<IResultSetTable> table, boolean selected, boolean options) {

    Optional<ExportResult> res = exportDataWithOptions(table, selected, options);
    if (res.isPresent() && pane != null) {
      for (File f : res.get().filesExported()) {
        pane.addFilePane(new FileResult(null, "", f, server));
      }
    }
  }

  /**
   * b chooses between a snapshot of the selected cells and the whole model. The snapshot is
   * attached to the transferable only for selected copies and is null otherwise.
   */
  private void copyAsMarkDown(IResultSetTable rstm, boolean b) {
    String s = new MarkdownConverter().convert(b ? rstm.getSelectedSnapshot() : rstm).toString();

    putDataToClipboard(new ResultBasicTransferable(s, null, b ? rstm.getSelectedSnapshot() : null));
  }

  /**
   * Same flow as copyAsMarkDown, with CompactConverter producing the text.
   */
  private void copyAsCompact(IResultSetTable rstm, boolean b) {
    String s = new CompactConverter().convert(b ? rstm.getSelectedSnapshot() : rstm).toString();
    putDataToClipboard(new ResultBasicTransferable(s, null, b ? rstm.getSelectedSnapshot() : null));
  }

  /**
   * A null item marks a separator for the sort-and-add loop in createMenu.
   */
  private Tuple<Integer, JMenuItem> separator(Integer sort) {
    return Tuple.of(sort, null);
  }

  private Tuple<Integer, JMenuItem> item(Integer sort, MenuAction action) {
    return Tuple.of(sort, new JMenuItem(action));
  }

  /**
   * TextResultSetConverter produces the space-padded text. As with the other formats, a selection
   * copy also attaches a fresh selected snapshot.
   */
  private void copyAsText(IResultSetTable rem, boolean selected) {
    String s = new TextResultSetConverter().convert(selected ? rem.getSelectedSnapshot() : rem).toString();
    putDataToClipboard(new ResultBasicTransferable(s, null, selected ? rem.getSelectedSnapshot() : null));
  }

  /**
   * Reads the cell at the selected view row and column, which must hold a String, and returns it
   * pretty-printed. It is only meaningful when a single cell is selected.
   */
  public static String getSingleXMLFieldValue(JTable table) {
    XmlFormatter xs =
        new XmlFormatter(
            (String)
                table.getValueAt(
                    table.getSelectedRow(),
                    table.getSelectedColumn()));
    return xs.format();
  }

  /**
   * Same formatting as getSingleXMLFieldValue, wrapped as a transferable with plain text and no
   * HTML flavor.
   */
  public static Transferable getSingleXMLField(JTable table) {
    XmlFormatter xs =
        new XmlFormatter(
            (String)
                table.getValueAt(
                    table.getSelectedRow(),
                    table.getSelectedColumn()));
    return new BasicTransferable(xs.format(), null);
  }

  /**
   * Shows the chooser listing every given model for the user to tick, plus the export type combo.
   * When options is false the combo is hidden but still supplies the preselected default. Returns
   * empty when the dialog is not confirmed or nothing is checked.
   */
  public Optional<ExportResult> exportDataWithOptions(List<IResultSetTable> models, boolean selected, boolean options) {
    final ChooseDialog cr = new ChooseDialog(null, true);

    cr.setTitle("Export data");
    cr.getChooseLabel().setText("Choose resultsets");
    cr.getOkButton().setText("Export");
    Binder.Presenter<ExportAction> presenter;
    cr.getExportTypeCombo().setVisible(options);
    // The combo lists every injected action; the presenter's model later yields the chosen value.
    presenter = Binder.bindToCombo(cr.getExportTypeCombo(), actions.stream().collect(Collectors.toList()));
    cr.getExportTypeCombo().setRenderer(new LabelledCellRenderer(false));
    cr.getExportTypeCombo().setSelectedItem(exportAction);
    cr.getOkButton().setIcon(EXPORT_ICON);

    List<ResultSetTableModelExport> rste = models.stream().map(e -> new ResultSetTableModelExport(e)).collect(Collectors.toList());
    APresenterListHolder<ResultSetTableModelExport> holder = new APresenterListHolder<ResultSetTableModelExport>(rste);
    // copyObject is left empty; this model only has to expose the holder's list property for the
    // table model below.
    AModel<APresenterListHolder> ap =
        new AModel<APresenterListHolder>() {
          @Override
          protected void copyObject(APresenterListHolder object) {}
        };
    ap.setObject(holder);
    ResultSetTableModelExportModel rm =
        new ResultSetTableModelExportModel(ap.getListProperty("list"));
    cr.getResultsTable().setModel(rm);
    cr.getResultsTable().setColumnModel(rm.getTableColumnModel());
    cr.getResultsTable().setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    cr.getResultsTable().packAll();
    cr.pack();
    cr.centerOnCorrectScreen(mainFrame);
    cr.setVisible(true);
    // A return status of 1 leads to export; any other status falls through to empty.
    if (cr.getReturnStatus() == 1) {
      List<IResultSetTable> tableModels =
          rste.stream()
              .filter(ResultSetTableModelExport::isChecked)
              .map(ResultSetTableModelExport::getModel)
              .collect(Collectors.toList());
      // The chosen value is matched back to an injected action with equals, and the checked models
      // are exported with it.
      if (tableModels.size() > 0)
        return exportData(
            tableModels,
            selected,
            (ExportAction)
                actions.stream()
                    .filter(f -> f.equals(((ValueHolder) presenter.getModel().getObject()).getValue()))
                    .findFirst()
                    .get());
    }
    return Optional.empty();
  }

  /**
   * Exports with the current default action and shows no chooser.
   */
  public Optional<ExportResult> exportData(List<IResultSetTable> models, boolean selected) {
    return exportData(models, selected, exportAction);
  }

  /**
   * Hands the models to the action and reacts in the callback. On success with files it offers to
   * open, browse to, or copy them; on failure it shows the exception or the reason. Returns
   * whatever result the callback stored by the time export returns, or empty.
   */
  public static <T> Optional<ExportResult> exportData(
      List<IResultSetTable> models, boolean selected, ExportAction<T> action) {

    com.torvirix.filerunner.core.ValueHolder<ExportResult> vh =
        new com.torvirix.filerunner.core.ValueHolder<>();
    // An empty model list stops the export unless the action reports a raw-data export.
    if (models.size() == 0 && !action.isRawDataExport()) return Optional.empty();
    action.export(
        models,
        selected,
        result -> {
          ExportResult er = (ExportResult) result;
          vh.accept(er);
          if (er.isSuccessful() && er.filesExported().size() > 0) {
            // Only non-raw actions become the new default, so a raw export never changes the
            // preselected format.
            if (!(action instanceof RawExportAction)) {
              exportAction = action;
            }
            // The dialog returns the chosen option index, 0 to 3, or a negative value when closed;
            // a negative value and "Do nothing" lead to no action.
            int ret =
                JOptionPane.showOptionDialog(
                    null,
                    "File(s) were successfully exported. Do you want to open file?",
                    "File exported",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    new String[] { "Open file", "Browse to file", "Copy file(s) to clipboard", "Do nothing" },
                    null);
            if (ret == 0) {
              try {
                // Only the first exported file is opened or browsed to.
                Desktop.getDesktop().open((File) er.filesExported().get(0));
              } catch (IOException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Open File", JOptionPane.ERROR_MESSAGE);
              }
            } else if (ret == 1) {
              ProcessUtils.browseToFile((File) er.filesExported().get(0));
            } else if (ret == 2) {
              // The transferable carries every exported file and also acts as its own clipboard
              // owner.
              FileTransferable ft = new FileTransferable(er.filesExported());
              Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ft, ft);
            }
          } else if (er.getException() != null) {
            // A failure with an exception gets a detailed error pane; a failure with only a
            // non-empty reason gets a plain message. Otherwise nothing is shown.
            JXErrorPane.showDialog(
                null,
                new ErrorInfo(
                    "Export failed",
                    "Export failed due to: " + er.getFailureReason(),
                    null,
                    null,
                    er.getException(),
                    Level.SEVERE,
                    null));
          } else if (StringUtils.isNotEmpty(er.getFailureReason())) {
            JOptionPane.showMessageDialog(
                null, "Export failed: " + er.getFailureReason(), "Failure", JOptionPane.ERROR_MESSAGE);
          }
        });
    return vh.getOptionalValue();
  }

  /**
   * Null data is ignored; the row and header helpers return null when there is nothing to copy.
   * The owner callback does nothing when clipboard ownership is lost.
   */
  private void putDataToClipboard(Transferable data) {
    if (null != data) {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Clipboard cb = toolkit.getSystemClipboard();
      cb.setContents(data, (clipboard, contents) -> {});
    }
  }

  /**
   * Joins trimmed header values with a comma and a space, e.g. headers "id " and "name" give "id,
   * name". The same text serves as both the plain and the HTML flavor, and column indices are view
   * positions in the header's column model.
   */
  private static Transferable getHeaderRowData(JTable table, boolean selectedHeadersOnly) {

    // With neither row nor column selection allowed there is no selection to read, so a
    // selected-only request returns null.
    if (!table.getRowSelectionAllowed()
        && !table.getColumnSelectionAllowed()
        && selectedHeadersOnly) {
      return null;
    }

    int[] cols;
    // All columns are used unless this is a selected-only request and column selection is allowed.
    if (!selectedHeadersOnly || !table.getColumnSelectionAllowed()) {
      int colCount = table.getColumnCount();
      cols = new int[colCount];
      for (int counter = 0; counter < colCount; counter++) cols[counter] = counter;
    } else {
      cols = table.getSelectedColumns();
    }
    StringBuilder plainBuf = new StringBuilder();
    for (int col = 0; col < cols.length; col++) {
      Object obj = table.getTableHeader().getColumnModel().getColumn(cols[col]).getHeaderValue();
      String val = ((obj == null) ? "" : obj.toString().trim());
      if (col > 0) plainBuf.append(", ");
      plainBuf.append(val);
    }
    return new BasicTransferable(plainBuf.toString(), plainBuf.toString());
  }

  /**
   * This returns data in the form of plain text and html. If includeHeaders is true the column
   * headers will be in the first line of data.
   */
  private static Transferable getTableRowData(
      JTable table, boolean selectionOnly, boolean includeHeaders) {

    if (!table.getRowSelectionAllowed()
        && !table.getColumnSelectionAllowed()
        && selectionOnly) {
      return null;
    }

    int[] rows, cols;
    // Rows and columns are each taken from the selection only when selectionOnly is true and that
    // dimension's selection is allowed; otherwise every view row or column is used.
    if (!selectionOnly || !table.getRowSelectionAllowed()) {
      int rowCount = table.getRowCount();
      rows = new int[rowCount];
      for (int counter = 0; counter < rowCount; counter++) rows[counter] = counter;
    } else {
      rows = table.getSelectedRows();
    }

    if (!selectionOnly || !table.getColumnSelectionAllowed()) {
      int colCount = table.getColumnCount();
      cols = new int[colCount];
      for (int counter = 0; counter < colCount; counter++) cols[counter] = counter;
    } else {
      cols = table.getSelectedColumns();
    }

    // Returns null when no rows or no columns are chosen, and putDataToClipboard then ignores it.
    if (rows == null || cols == null || rows.length == 0 || cols.length == 0) return null;
    StringBuilder plainBuf = new StringBuilder(rows.length * 10);
    StringBuilder htmlBuf = new StringBuilder(rows.length * 15);

    htmlBuf.append("<html>\n<body>\n<table>\n");
    htmlBuf.append("<tr>\n");
    if (includeHeaders) {
      for (int col = 0; col < cols.length; col++) {
        Object obj = table.getTableHeader().getColumnModel().getColumn(cols[col]).getHeaderValue();
        String val = ((obj == null) ? "" : obj.toString());
        plainBuf.append(val.trim());
        if (col + 1 != cols.length) plainBuf.append("\t");
        htmlBuf.append("  <th>").append(val).append("</th>\n");
      }
      htmlBuf.append("</tr>\n");
      plainBuf.append("\n");
    }
    // Plain text has tab-separated cells and newline-separated rows, e.g. two rows of two cells
    // give a, tab, b, newline, c, tab, d. The HTML copy wraps the same values in td cells.
    for (int row = 0; row < rows.length; row++) {
      htmlBuf.append("<tr>\n");
      for (int col = 0; col < cols.length; col++) {
        Object obj = table.getValueAt(rows[row], cols[col]);
        String val = ((obj == null) ? "" : obj.toString());
        plainBuf.append(val);
        if (col + 1 != cols.length) plainBuf.append("\t");
        htmlBuf.append("  <td>").append(val).append("</td>\n");
      }
      // we want a newline at the end of each line and not on the last one
      if (row + 1 != rows.length) plainBuf.append("\n");
      htmlBuf.append("</tr>\n");
    }
    htmlBuf.append("</table>\n</body>\n</html>");
    // A selected snapshot is attached only for selection copies from a ResultSetTableModel;
    // otherwise the transferable carries none.
    IResultSetTable rst =
        table.getModel() instanceof ResultSetTableModel && selectionOnly
            ? ((ResultSetTableModel) table.getModel()).getSelectedSnapshot()
            : null;
    // When at most one row and one column are chosen, the HTML flavor is replaced by the plain
    // value, so pasting one cell does not produce a one-cell table.
    return new ResultBasicTransferable(
        plainBuf.toString(),
        rows.length <= 1 && cols.length <= 1 ? plainBuf.toString() : htmlBuf.toString(),
        rst);
  }

  /**
   * Scans from the lowest to the highest selected view row, keeps only the indices that are
   * actually selected, and converts each to a model index through the sorter. Returns an empty
   * list when nothing is selected.
   */
  public static List<Integer> getSelectedRows(ResultSetTableModel rstm) {
    ListSelectionModel selectionModel = rstm.getTableRowSelectionModel();
    int iMin = selectionModel.getMinSelectionIndex();
    int iMax = selectionModel.getMaxSelectionIndex();
    List<Integer> rows = new ArrayList<>();

    if ((iMin == -1) || (iMax == -1)) {
      return rows;
    }
    for (int i = iMin; i <= iMax; i++) {
      if (selectionModel.isSelectedIndex(i)) {
        rows.add(convertRowIndexToModel(rstm, i));
      }
    }
    return rows;
  }

  /**
   * Without a sorter, view and model row indices are the same.
   */
  private static Integer convertRowIndexToModel(ResultSetTableModel rstm, int i) {
    return rstm.getSorter() == null ? i : rstm.getSorter().convertRowIndexToModel(i);
  }

  /**
   * Converts the selected view columns to model indices, in the order the column model reports
   * them.
   */
  public static List<Integer> getSelectedColumns(ResultSetTableModel rstm) {
    return Arrays
        .stream(rstm.getTableColumnModel().getSelectedColumns())
        .mapToObj(
            value -> TableRowUtilities.convertColumnIndexToModel(rstm.getTableColumnModel(), value))
        .collect(Collectors.toList());
  }

  /**
   * Clears the status message posted by the selection listener, which uses the class name as its
   * key.
   */
  public void removeMessages() {
    statusUpdater.removeMessage(getClass().getName());
  }
}
