/*
 * Shows the outcome of SQL runs in a tabbed view with one tab per server, each tab holding a
 * MultiResultPane with message text, result tables, query plans, graphs and exported files. A run
 * goes through started, which may clear old tabs, then serverStarted, which creates or reuses the
 * server's tab and resets the per-run flags, then one or more present calls, each of which walks
 * every result set and update count of a Statement, then serverFinished, which uses those flags to
 * pick the sub-tab to show. The servers map, the tabs list (kept in the view's tab order) and the
 * models list with the shared repository are updated together by createRunningTab, removeTab and
 * removeResults. exportData reads the models list.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.ButtonUtils;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.ValueHolder;
import com.torvirix.filerunner.export.ExportResult;
import com.torvirix.filerunner.sql.IOutput;
import com.torvirix.filerunner.sql.IResultSetProcessor;
import com.torvirix.filerunner.sql.OutputBuilder.FileOutput;
import com.torvirix.filerunner.sql.OutputBuilder.ScriptOutput;
import com.torvirix.filerunner.sql.OutputFormat;
import com.torvirix.filerunner.sql.RunContext;
import com.torvirix.filerunner.sql.Server;
import com.torvirix.filerunner.sql.sqlserver.SQLServerResultSetProcessor;
import com.torvirix.filerunner.view.DefaultTableTransferHandler;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.AggregatedMouseListener;
import com.torvirix.filerunner.view.core.ButtonTabComponent;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.filerunner.view.results.export.FileResult;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.filerunner.view.tabs.ITabManagerSwitcher;
import com.torvirix.filerunner.view.tabs.TabSwitcherListener;
import com.torvirix.filerunner.view.tabs.TabUtils;
import com.siggemannen.core.MapBuilder;
import com.siggemannen.core.Tuple;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.jdesktop.swingx.JXTable;
import org.oxbow.swingbits.table.filter.PredicateFactory;
import org.oxbow.swingbits.table.filter.TableRowFilterSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultSetPresenter
{
  /**
   * Style attribute key put on error text; its value is the absolute script line of the error,
   * worked out in addErrorText.
   */
  public static final String ERROR_LINE_ATTRIBUTE = "ERROR_LINE";
  private static final ImageIcon CLOSE_ICON = IconUtils.getSmallIcon("close.png");
  private final IResultView view;
  /**
   * One result pane per server; entries are added in createRunningTab and removed in removeTab.
   */
  private final Map<Server, MultiResultPane> servers = new HashMap<>();
  /**
   * Table whose component last gained focus, paired with its context; exportData prefers it for a
   * single export, and it is cleared on focus loss or by removeResults.
   */
  private Tuple<RunContext, IResultSetTable> selectedModel = null;
  /**
   * Every result table shown, with its run context, in order of arrival; removeResults drops a
   * server's entries and exportData exports from here.
   */
  private final List<Tuple<RunContext, IResultSetTable>> models = new ArrayList<>();
  /**
   * Servers in the same order as the view's tabs, so a tab index from the view is used directly as
   * an index here; every tab addition or removal must change both.
   */
  private final List<Server> tabs = new ArrayList<>();
  /**
   * Per-execution flags, reset in serverStarted, set while presenting, and read by serverFinished
   * to choose the sub-tab; switched makes only the first shown warning select the message tab.
   */
  private boolean results = false;
  private boolean qp = false;
  private boolean files = false;
  private boolean errors = false;
  private boolean aborted = false;
  private boolean switched = false;
  private static final SimpleAttributeSet ERROR_STYLE = createErrorStyle();
  private static final SimpleAttributeSet WARNING_STYLE = createWarningStyle();
  private static final SimpleAttributeSet RUNNING_HEADER_STYLE = createRunningHeaderStyle();
  private final ResultSetTextPresenter rstp = new ResultSetTextPresenter();
  private final ResultTableHandler tableHandler;
  private RunContext previousContext = null;
  /**
   * Shared map from table identifier to table; present adds each counted table and removeResults
   * removes and closes it.
   */
  private final Map<String, IResultSetTable> repository;

  /**
   * Processors keyed by the provider string of the server's database; present looks one up and may
   * find none.
   */
  private static final Map<String, IResultSetProcessor> PROCESSORS = createProcessors();

  private static Logger LOGGER = LoggerFactory.getLogger(ResultSetPresenter.class);

  private static Map<String, IResultSetProcessor> createProcessors() {
    return new MapBuilder<String,IResultSetProcessor>()
            .append("MSSQL", new SQLServerResultSetProcessor())
            .build();
  }

  /**
   * Close handling on the tab strip: right click opens a one-item close menu and middle click
   * closes at once, and both leave a tab open while its pane's execution is started.
   */
  public ResultSetPresenter(IResultView view, ITabManagerSwitcher tabManagerSwitcher, ResultTableHandler tableHandler, Map<String,IResultSetTable> repository)
  {
    super();
    this.view = view;
    this.tableHandler = tableHandler;
    this.repository = repository;

    this.view.getView().addMouseListener(new MouseAdapter()
    {

      @Override
      public void mouseClicked(MouseEvent me)
      {
        JTabbedPane pane = view.getView();
        // -1 means the click was not on a tab header, so it is ignored.
        int tabNr = TabUtils.getTabForMouseEvent(pane, me);
        if (tabNr == -1)
        {
          return;
        }
        if (ButtonUtils.isRightClick(me))
        {
          JPopupMenu pp = new JPopupMenu("Close tab");
          JMenuItem menuItem = new JMenuItem(new AbstractAction("Close tab", CLOSE_ICON)
          {

            @Override
            public void actionPerformed(ActionEvent e)
            {
              // The view tab goes first; tabNr still finds the right server in tabs because tabs
              // changes only inside removeTab.
              pane.remove(tabNr);
              removeTab(tabs.get(tabNr));
            }
          });
          pp.add(menuItem);
          MultiResultPane resultPane = servers.get(tabs.get(tabNr));
          // Closing from the menu is disabled while the pane's execution is started. Middle click
          // below has the same check.
          if(resultPane != null && resultPane.isStarted()) {
            menuItem.setEnabled(false);
          }
          pp.show(pane, me.getX(), me.getY());
        } else if (me.getButton() == MouseEvent.BUTTON2) {
          MultiResultPane resultPane = servers.get(tabs.get(tabNr));
          if (resultPane != null && resultPane.isStarted()) {
            return;
          }
          pane.remove(tabNr);
          removeTab(tabs.get(tabNr));
        }
      }

    });
    // Registers the tabbed pane with the switcher, and the container listener passes tab additions
    // and removals to it.
    tabManagerSwitcher.register(view.getView());
    view.getView().addContainerListener(new TabSwitcherListener(tabManagerSwitcher));
  }

  private static SimpleAttributeSet createRunningHeaderStyle()
  {
    SimpleAttributeSet runningHeaderStyle = new SimpleAttributeSet();
    StyleConstants.setItalic(runningHeaderStyle, true);
    return runningHeaderStyle;
  }

  private static SimpleAttributeSet createWarningStyle()
  {
    SimpleAttributeSet warning = new SimpleAttributeSet();
    StyleConstants.setBold(warning, true);
    return warning;
  }

  private static SimpleAttributeSet createErrorStyle()
  {
    SimpleAttributeSet errorStyle = new SimpleAttributeSet();
    StyleConstants.setForeground(errorStyle, Color.RED);
    StyleConstants.setBackground(errorStyle, Color.YELLOW);
    StyleConstants.setBold(errorStyle, true);
    return errorStyle;
  }

  /**
   * Clearing previousContext makes the next present call write a new running header. The sub-tab
   * is chosen in this order: errors, text output with results, or nothing produced go to messages;
   * a query plan without results goes to the plan tab; then files; otherwise results. Example: no
   * errors, results false, qp true, files false skips the first test and selects the plan tab.
   */
  public void serverFinished(RunContext context)
  {
    previousContext = null;
    MultiResultPane pane = servers.get(context.getServer());
    if (pane != null)
    {
      LocalDateTime serverFinished = context.getServerFinished();
      LocalDateTime serverStarted = context.getServerStarted();
      // The current time stands in when the context has no finish time; the duration is added only
      // when both times are known.
      String finalText = "-- Finished "
          + DateUtils.formatLocalDate(serverFinished != null ? serverFinished : LocalDateTime.now());
      if(serverFinished != null && serverStarted != null)
      {
        finalText += ", took: " +  DateUtils.dateDiff(serverStarted, serverFinished);
      }
      final String finalText2 = finalText;
      // The finish line is queued to the Swing event thread, while finishExecution and tab
      // selection run on the calling thread.
      SwingUtilities.invokeLater(() -> TextPaneUtil.addText(pane.getTextOutput(),finalText2));
      pane.finishExecution();
      pane.highlightResultsTab(results);
      if (errors || (results && context.getOutputFormat().getFormat() == OutputFormat.TEXT)
          || (!results && !qp && !files))
      {
        pane.selectMessageTab();
      } else if (qp && !results)
      {
        pane.selectQPTab();
      } else if (files)
      {
        pane.selectFileTab();
      } else
      {
        pane.selectResultsTab();
      }
    }
  }

  /**
   * When results are cleared before each run and the server already has a tab, that tab is removed
   * here so a fresh one is created below. Otherwise an existing pane is reused through
   * startNewExecution. A separator and the start time are then written.
   */
  public void serverStarted(RunContext context)
  {
    Server server = context.getServer();
    if (clearResultBeforeExec() && servers.containsKey(server))
    {
      //not sure if we can reach here or not - doubtful.
      LOGGER.error("Shouldn't reach here, but did for context {}", context);
      // tabs gives the view index because it mirrors the view's tab order.
      int index = tabs.indexOf(server);
      if(index > -1) {
        view.getView().remove(index);
      }
      removeTab(server);
    }
    this.results = false;
    this.qp = false;
    this.files = false;
    this.errors = false;
    this.aborted = false;
    this.switched = false;
    if (!servers.containsKey(server))
    {
      createRunningTab(server);
    } else
    {
      MultiResultPane pane = servers.get(server);
      pane.startNewExecution();
    }
    TextPaneUtil.addText(servers.get(server).getTextOutput(),"-----------------------------------------------------------------------------------------");
    TextPaneUtil.addText(servers.get(server).getTextOutput(),"-- Started  " + DateUtils.formatLocalDate(context.getServerStarted() != null ? context.getServerStarted() : LocalDateTime.now()));
  }

  /**
   * Builds a new tab for the server and selects it. tabs.add runs before setTabComponentAt, so
   * getTabCount() - 1 matches the new entry. servers.put comes last, which works because the close
   * callback looks the pane up only when clicked.
   */
  private void createRunningTab(Server server)
  {
    JPanel panel = new JPanel();
    BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
    panel.setLayout(layout);
    MultiResultPane pane = new MultiResultPane();
    panel.add(pane.getPane());
    pane.startNewExecution();

    JPopupMenu clearResultMenu = new JPopupMenu("Clear results");
    clearResultMenu.add(new JMenuItem(new AbstractAction("Clear results", CLOSE_ICON)
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        removeResults(server);
      }
    }));

    view.getView().addTab(server.toString(), panel);
    tabs.add(server);
    JLabel tabLabel = new JLabel(server.toString());
    // The close button passes its tab index; like the mouse handlers, it refuses while the pane's
    // execution is started.
    view.getView().setTabComponentAt(view.getView().getTabCount() - 1, new ButtonTabComponent(view.getView(), tabLabel, e ->
    {
      MultiResultPane resultPane = servers.get(tabs.get(e.intValue()));
      if (resultPane != null && resultPane.isStarted())
      {
        return;
      }
      view.getView().remove(e.intValue());
      removeTab(tabs.get(e.intValue()));
    }));

    view.getView().setSelectedIndex(view.getView().getTabCount() - 1);
    servers.put(server, pane);
  }

  /**
   * Shows everything a statement produced and returns the number of counted result sets and rows,
   * plus a failure flag set by errors or an abort. An exception passed in is reported first. The
   * loop then reads results until JDBC reports none left, and errors inside it are reported in the
   * message text.
   */
  public ResultSetData present(Statement statement, RunContext context, Exception exception, boolean result)
  {
    Integer index = tabs.indexOf(context.getServer());
    if (index != -1)
    {
      view.getView().setSelectedIndex(index);
    }
    MultiResultPane pane = servers.get(context.getServer());
    // Empty when no processor is registered for the provider; then every warning is shown and no
    // query plan handling happens.
    Optional<IResultSetProcessor> processor = Optional.ofNullable(PROCESSORS.get(context.getServer().getDatabase().getDatabaseProvider()));
    JTextComponent logOutputPane = pane.getTextOutput();
    // The running header is written only when the context differs from the previous call's, so
    // consecutive calls for one context share a header.
    if (!context.equals(previousContext))
    {
      TextPaneUtil.addText(logOutputPane, "-- Running @" + context.getDatabase(), RUNNING_HEADER_STYLE);
      if (context.getFile() != null)
      {
        TextPaneUtil.addText(logOutputPane, "-- File: " + context.getFile().getAbsolutePath(), RUNNING_HEADER_STYLE);
      }
    }

    // Text output renders rows into this buffer, so it starts large; other formats only collect
    // warnings here.
    StringBuilder sb = new StringBuilder(context.getOutputFormat().getFormat() == OutputFormat.TEXT ? 1000000 : 100);
    // Holds the last warning handled across all addWarningsToPane calls of this present; a warning
    // is shown only when compareAndSet on it returns true.
    ValueHolder<SQLWarning> lastWarning = new ValueHolder<>();
    // An exception passed in comes from running the statement; pending statement warnings are
    // shown before the error, and the message tab is selected.
    if (exception != null)
    {
      errors = true;
      if (statement != null)
      {
        try
        {
          addWarningsToPane(statement.getWarnings(), lastWarning, pane, sb, processor);
          statement.clearWarnings();
        }
        catch (Exception e1)
        {
          // nop
        }
      }
      Tuple<Long, String> exceptionStacktrace = ResultSetPresenterHelper.getExceptionInformationFromException(exception);
      addErrorText(exceptionStacktrace.second(), exceptionStacktrace.first(), context.getOptions(), pane);
      pane.selectMessageTab();
    }
    previousContext = context;
    // resultSets and resultRows are returned; cnt counts rows and restarts at zero past 20000;
    // loopcount tells whether the caller's first result has been consumed.
    int resultSets = 0;
    int resultRows = 0;
    int cnt = 0;
    int loopcount = 0;
    boolean innerResult = result;
    if (statement != null)
    {
      // walk through all result sets and update counts of the statement
      while (true)
      {
        try
        {
          addWarningsToPane(statement.getWarnings(), lastWarning, pane, sb, processor);
          statement.clearWarnings();
          if (loopcount > 0)
          {
            innerResult = statement.getMoreResults();
            addWarningsToPane(statement.getWarnings(), lastWarning, pane, sb, processor);
          }
          loopcount++;
          statement.clearWarnings();
          if (innerResult)
          {
            ResultSet resultSet = statement.getResultSet();
            if (resultSet == null)
            {
              // loopcount has already been incremented, so the next pass advances with
              // getMoreResults instead of looping on the same result.
              continue;
            }
            addWarningsToPane(resultSet.getWarnings(), lastWarning, pane, sb, processor);
            // Start time for progress updates; the results tab title shows the row count only once
            // DateUtils.isOlderThan reports this time as older than 3000.
            LocalDateTime dt = DateUtils.getTimeAtUTC();
            if (context.getOutputFormat().getFormat() == OutputFormat.SCRIPT)
            {
              // Script output: the scripter writes the result set to a file and can stop when the
              // run's options report cancellation; a file pane is added only when a file comes
              // back.
              ScriptOutput scriptOutput = (ScriptOutput) context.getOutputFormat();
              scriptOutput.getPreferences().setCancelled(() -> context.getOptions().isCancelled());
              Optional<File> scriptFile = scriptOutput.getScripter().script(scriptOutput, context.getServer().getDatabase(), resultSet);
              if (scriptFile.isPresent())
              {
                pane.addFilePane(new FileResult(getLabelFromMeta(resultSet.getMetaData()), scriptFile.get(), context));
                files = true;
              }
            } else
            {
              ResultSetTableModel rstm = null;
              Exception exp = null;
              try
              {
                // A failure creating the model is kept and rethrown after the pane handling below,
                // so the outer catch reports it as an error.
                rstm = new ResultSetTableModel(resultSet, context.getOptions());
              }
              catch (Exception ex)
              {
                exp = ex;
              }
              pane.getPane().setTitleAt(0, "Results ");
              // Without debugging, rows are read before the table is handed to the pane; with
              // debugging they are read only after addResultSetToPane returns true.
              if (!context.getOptions().isDebugging() && rstm != null) {
                rstm.process(resultSet, context.getOptions(), e ->
                {
                  if (DateUtils.isOlderThan(dt, 3000))
                  {
                    pane.getPane().setTitleAt(0, "Results (" + e + " rows) ");
                  }
                });
                rstm.fireTableDataChanged();
              }

              final ResultSetTableModel finalRstm = rstm;
              final Exception finalExp = exp;
              // addResultSetToPane returns false for query plans and for file and script output,
              // so those tables are not counted or stored in models or repository.
              boolean res = rstm != null && addResultSetToPane(finalRstm, pane, context, sb, processor);
              if(res) {
                if(context.getOptions().isDebugging() && rstm != null){
                  rstm.process(resultSet, context.getOptions(), e -> {
                    if (DateUtils.isOlderThan(dt, 3000))
                    {
                      pane.getPane().setTitleAt(0, "Results (" + e + " rows) ");
                    }
                  });
                  rstm.fireTableDataChanged();
                }
                models.add(new Tuple<RunContext, IResultSetTable>(context, rstm));
                // Registered under its identifier so removeResults can find and close it later.
                repository.put(rstm.getIdentifier(), rstm);
                resultSets++;
                cnt += rstm.getRowCount();
                resultRows += rstm.getRowCount();
              }
              if(finalExp != null){
                throw finalExp;
              }
            }
            // After each result set the buffer is flushed; cnt restarts at zero once it passes
            // 20000 rows or the buffer passes 500000 characters.
            if (cnt > 20000 || sb.length() > 500000)
            {
              cnt = 0;
              flushStringBuilder(sb, pane);
            } else{
              flushStringBuilder(sb, pane);
            }
          } else
          {
            int updateCount;
            if ((updateCount = statement.getUpdateCount()) == -1)
            {
              break;

            } else
            {
              flushStringBuilder(sb, pane);
              final int finalCnt = updateCount;
              // The update count is written after earlier buffered text, so messages keep
              // statement order.
              SwingUtilities.invokeLater(()->TextPaneUtil.addText(logOutputPane,"-- Affected row(s): " + finalCnt));

            }
          }
        }
        catch (Exception e1)
        {
          // On an error inside the loop, pending warnings and buffered text are written before the
          // error, and errors is set. A closed connection ends the loop. So does a failure on a
          // result set when none has been counted yet, for example a model creation failure on the
          // first result set. Other failures continue with the next result. If these checks
          // themselves throw, the loop ends.
          try
          {
            addWarningsToPane(statement.getWarnings(), lastWarning, pane, sb, processor);
            statement.clearWarnings();
          }
          catch (SQLException sqle)
          {
            // nop
          }
          flushStringBuilder(sb, pane);
          Tuple<Long, String> exceptionStacktrace = ResultSetPresenterHelper.getExceptionInformationFromException(e1);
          addErrorText(exceptionStacktrace.second(), exceptionStacktrace.first(), context.getOptions(), pane);
          pane.selectMessageTab();
          errors = true;
          try {
            if (statement.getConnection().isClosed()) {
              break;
            }
            if(!(loopcount > 0 && innerResult && resultSets == 0)) {
              continue;
            }
          } catch (Exception ee) {
          }

          break;
        } finally {
          // Runs after every pass, including continue and break, so no text stays in the buffer.
          flushStringBuilder(sb, pane);
        }
      }
    }

    // The view is invalidated and refreshed on the event thread once all results are handled.
    SwingUtilities.invokeLater(() ->
    {
      view.getView().invalidate();
      view.refresh();
    });
    return new ResultSetData(resultSets, resultRows,errors || aborted );
  }

  /**
   * The server must have a pane, since the removed pane is used at once. Callers remove the view
   * tab before calling this. The pane is cleaned up, the server leaves tabs, and its tables are
   * closed.
   */
  private void removeTab(Server server)
  {
    MultiResultPane pane = servers.remove(server);
    pane.cleanUp();
    tabs.remove(server);
    removeResults(server);
  }

  /**
   * Walks backward so removing entry i does not shift entries still to be visited. selectedModel
   * is cleared when its context equals a visited entry's context.
   */
  private void removeResults(Server server)
  {
    for (int i = models.size() - 1; i >= 0; i--)
    {
      Tuple<RunContext, IResultSetTable> context = models.get(i);
      if (selectedModel != null && Objects.equals(selectedModel.first(), context.first()))
      {
        selectedModel = null;
      }
      if (Objects.equals(context.first().getServer(), server))
      {
        models.remove(i);
        final IResultSetTable r = context.second();
        try {
          // A table is closed only if it was still in the repository; failures are ignored so the
          // remaining entries are still handled.
          IResultSetTable rInMap = repository.remove(r.getIdentifier());
          if (rInMap != null) {
            rInMap.close();
          }
        }catch (Exception e){
          //nop
        }
      }
    }
  }

  /**
   * Label for script file panes: the row count is unknown and shown as "?". Example: columns id
   * and name give "Rows: ?, Columns: id, name". Metadata columns are 1-based, hence i + 1. A
   * metadata failure ends the list where it stopped.
   */
  private String getLabelFromMeta(ResultSetMetaData md)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Rows: ").append("?");
    sb.append(", Columns: ");
    try
    {
      for (int i = 0; i < md.getColumnCount(); i++)
      {
        if (i > 0)
        {
          sb.append(", ");
        }
        sb.append(md.getColumnName(i + 1));
      }
    }
    catch (Exception e)
    {
      // nix
    }
    return sb.toString();
  }

  /**
   * Defaults to true when the setting is absent.
   */
  private static Boolean clearResultBeforeExec()
  {
    return ConfigHandler.getConfig().getBooleanConfigValue("query.clear_result_before_exec", true);
  }

  /**
   * Returns true when the table counts as a shown result, which happens only for text and grid
   * output. A query plan handled by the processor takes precedence over every output format.
   */
  private boolean addResultSetToPane(ResultSetTableModel rstm, MultiResultPane pane, RunContext context, StringBuilder sb, Optional<IResultSetProcessor> processor)
  {
    if (presentQueryPlan(rstm, pane, processor)) {
      return false;
    }
    // Set here and cleared for text, file and script output, so only the grid, or text output that
    // failed, leaves results true for serverFinished.
    results = true;
    IOutput outputFormat = context.getOutputFormat();
    if (outputFormat.getFormat() == OutputFormat.TEXT)
    {
      try
      {
        // Rows are rendered into sb, and the callback flushes it to the message text during
        // rendering.
        rstp.present(rstm, sb, b -> flushStringBuilder(b, pane));
        results = false;
      }
      catch (Exception e)
      {
        addErrorText(e.getMessage(), pane);
      }
      return true;
    }
    if (outputFormat.getFormat() == OutputFormat.FILE)
    {
      results = false;
      FileOutput fileOutput = (FileOutput) outputFormat;

      try
      {
        // Exports this single table to the output's next file with an empty progress callback;
        // only the first exported file gets a pane, and a failure is shown as an error.
        ExportResult er = fileOutput.getExporter().export(fileOutput.generateNextFile().getAbsolutePath(), Arrays.asList(rstm), false, fileOutput.getPreferences(), (percentage, message, ex) ->
        {
        });
        pane.addFilePane(new FileResult(rstm, er.filesExported().get(0), context));
        files = true;
        fileOutput.addExported();
      }
      catch (Exception e)
      {
        LOGGER.error("Error while exportin'", e);
        addErrorText(e.toString(), pane);
        errors = true;
      }
      return false;
    }
    if (outputFormat.getFormat() == OutputFormat.SCRIPT)
    {
      results = false;
      ScriptOutput scriptOutput = (ScriptOutput) outputFormat;
      IOutput io = scriptOutput.getActualOutput();
      switch (io.getFormat())
      {
      }
      return false;
    }
    // Cell strings come from the model's display value, with view indices converted to model
    // indices so sorting and moved columns keep values in place.
    JXTable jt = new VTable(rstm, rstm.getTableColumnModel(), rstm.getTableRowSelectionModel())
    {
      @Override
      public String getStringAt(int row, int column)
      {
        return rstm.getValueForDisplay(convertRowIndexToModel(row), convertColumnIndexToModel(column));
      }
    };

    jt.setRowSorter(new ResultSetTableSortController(rstm));
    jt.setTransferHandler(new DefaultTableTransferHandler());
    jt.setFillsViewportHeight(true);
    jt.setSortOrderCycle(SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED);
    jt.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
    jt.setHorizontalScrollEnabled(true);
    jt.setCellSelectionEnabled(true);
    jt.setColumnSelectionAllowed(true);
    jt.setColumnControlVisible(true);

    jt.addMouseListener(new MouseDoubleClickOnTableAdaptor());

    // Filter predicate factories by column index, used by the filter support set up below.
    Map<Integer, BiFunction<String, String, Predicate>> predicators = new HashMap<Integer, BiFunction<String, String, Predicate>>();

    // Comparators and predicates are set only for a DefaultRowSorter; otherwise the map stays
    // empty and every column gets the null-returning fallback below.
    if (jt.getRowSorter() instanceof DefaultRowSorter)
    {
      DefaultRowSorter sorter = (DefaultRowSorter) jt.getRowSorter();
      for (int i = 0; i < rstm.getColumnCount(); i++)
      {
        FieldType fieldType = rstm.getFieldType(i);
        // Numeric and boolean columns sort naturally and filter as numbers, dates compare through
        // TimeStampWrapperHandler and filter as dates, and all other columns filter by string with
        // the sorter's default comparator.
        if (fieldType == FieldType.SQLFLOAT)
        {
          sorter.setComparator(i, Comparator.naturalOrder());
          predicators.put(i, (value1, value2) -> PredicateFactory.createNumberIshPredicator(value1, value2));
        } else if (fieldType == FieldType.SQLLONG)
        {
          sorter.setComparator(i, Comparator.naturalOrder());
          predicators.put(i, (value1, value2) -> PredicateFactory.createNumberIshPredicator(value1, value2));
        } else if (fieldType == FieldType.SQLINTEGER || fieldType == FieldType.SQLBOOLEAN)
        {
          sorter.setComparator(i, Comparator.naturalOrder());
          predicators.put(i, (value1, value2) -> PredicateFactory.createNumberIshPredicator(value1, value2));
        } else if (fieldType == FieldType.SQLDATE)
        {
          sorter.setComparator(i, TimeStampWrapperHandler::compareTo);
          predicators.put(i, (value1, value2) -> PredicateFactory.createDatePredicator(value1, value2));
        } else
        {
          predicators.put(i, (value1, value2) -> PredicateFactory.createToStringPredicator(value1, value2));
        }
      }
      rstm.setSorter(sorter);
    }

    GraphResult graphResult = new GraphResult(rstm);
    // The table and graph are added to the pane on the event thread.
    SwingUtilities.invokeLater(()->{
      pane.addResultTable(jt, context);
      pane.addGraphPane(graphResult);
    });
    TableRowFilterSupport.forTable(jt).useTableRenderers(true)
        .predicator((column, first, second) -> predicators.getOrDefault(column, (x,y) -> null).apply(first, second)).searchable(true).apply();

    @SuppressWarnings("unused")
    AggregatedMouseListener aggregated = new AggregatedMouseListener(jt.getTableHeader());
    pane.scrollToTheBottom();

    // Focus tracking keeps selectedModel pointing at this table, which exportData uses for single
    // exports.
    jt.addFocusListener(new FocusListener()
    {

      @Override
      public void focusLost(FocusEvent e)
      {
        // Cleared only if it still refers to this table, so a focus change to another table is not
        // undone.
        if(selectedModel != null && selectedModel.second().equals(rstm)) {
          selectedModel = null;
        }
      }

      @Override
      public void focusGained(FocusEvent e)
      {
        selectedModel = new Tuple<RunContext, IResultSetTable>(context, rstm);

      }
    });


    tableHandler.handle(jt, pane, context.getServer(), context.getContent());
    return true;
  }

  private boolean presentQueryPlan(IResultSetTable rstm, MultiResultPane pane, Optional<IResultSetProcessor> processor)
  {
    // Without a processor this is false and nothing is marked as a query plan.
    if (processor.map(e -> e.handleQueryPlan(rstm, pane)).orElse(false)) {
      qp = true;
      return true;
    }
    return false;
  }

  private void addErrorText(String error, long line, SQLOptions options, MultiResultPane textPane)
  {
    SimpleAttributeSet style = createErrorStyle();
    if ((line <= (1 + options.getCurrentBatchLineEnd() - options.getCurrentBatchLineStart())
        || options.getCurrentBatchLineEnd() == 0) && line > 0)
    {
      long batchLine = line + options.getCurrentBatchLineStart() - 1;
      style.addAttribute(ERROR_LINE_ATTRIBUTE, Math.max(0, batchLine));
    }
    SwingUtilities.invokeLater(() -> TextPaneUtil.addText(textPane.getTextOutput(), error, style));
  }

  private void addErrorText(String error, MultiResultPane textPane)
  {
    SwingUtilities.invokeLater(() -> TextPaneUtil.addText(textPane.getTextOutput(), error, ERROR_STYLE));
  }

  /**
   * Walks the whole warning chain. Buffered text is flushed first so warnings appear after earlier
   * rows. A warning is shown when compareAndSet succeeds and no processor exists or it accepts the
   * warning. Past 3000000 characters the pane switches to its text area.
   */
  private void addWarningsToPane(final SQLWarning warning, ValueHolder<SQLWarning> lastWarning, final MultiResultPane pane, StringBuilder sb, Optional<IResultSetProcessor> processor)
  {
    SQLWarning processWarning = warning;
    if (processWarning == null)
    {
      return;
    }
    flushStringBuilder(sb, pane);
    IResultSetProcessor resultProcessor = processor.orElse(null);
    while (processWarning != null)
    {
      if (lastWarning.compareAndSet(processWarning)
          && (resultProcessor == null || resultProcessor.displayWarning(processWarning)))
      {
        SQLWarning processWarning2 = processWarning;
        SwingUtilities.invokeLater(() -> TextPaneUtil.addText(pane.getTextOutput(), processWarning2.getMessage(), WARNING_STYLE));
        if (!switched)
        {
          pane.selectMessageTab();
          switched = true;
        }
        if (pane.getTextOutput().getDocument().getLength() > 3000000)
        {
          pane.setTextArea();
        }
      }
      processWarning = processWarning.getNextWarning();
    }
  }

  /**
   * Moves buffered text to the pane's text output. The pane switches to its text area first when
   * the buffer or the document exceeds 3000000 characters.
   */
  private void flushStringBuilder(StringBuilder sb, MultiResultPane textpane)
  {
    int length = sb.length();
    if (length > 0)
    {
      if (length > 3000000 || textpane.getTextOutput().getDocument().getLength() > 3000000)
      {
        textpane.setTextArea();
      }
      try
      {
        String string = sb.toString();
        // The string is taken and the buffer emptied before queuing, so callers can keep appending
        // while the event thread adds the text.
        sb.setLength(0);
        SwingUtilities.invokeLater(() -> TextPaneUtil.addText(textpane.getTextOutput(), string));
      }
      catch (Exception e1)
      {
        // nothing
      }
      // After a large flush, capacity is kept at least 100000 for the next rows.
      if (length > 10000)
      {
        sb.ensureCapacity(100000);
      }
    }
  }

  public void exportDataWithOptions()
  {
    exportData(false, true);
  }

  public void exportData()
  {
    exportData(false, false);
  }


  /**
   * Nothing happens without models. Several models, or a request for options, pass every model to
   * the table handler. Otherwise the focused table is exported, or else the first one. Exported
   * files get panes in the currently selected tab, if there is one.
   */
  private void exportData(boolean selected,boolean options)
  {
    if (models.size() == 0)
    {
      return;
    }
    int ix = view.getView().getSelectedIndex();
    MultiResultPane mp = null;
    if (ix >= 0)
    {
      Server ser = tabs.get(ix);
      mp = servers.get(ser);
    }
    if (models.size() > 1 || options)
    {
      Optional<ExportResult> res = tableHandler.exportDataWithOptions(models.stream().map(Tuple::second).collect(Collectors.toList()), selected, options);
      if (res.isPresent() && mp != null)
      {
        for (File f : res.get().filesExported())
        {
          mp.addFilePane(new FileResult(null, "", f, tabs.get(ix)));
        }
      }
      return;
    } else
    {
      Optional<IResultSetTable> model = Optional.ofNullable(selectedModel).map(l -> l.second());
      if (!model.isPresent()) {
        model = models.stream().findFirst().map(l -> l.second());
      }
      if(model.isPresent()){
        Optional<ExportResult> res = tableHandler.exportData(Arrays.asList(model.get()), selected);
        if (res.isPresent() && mp != null)
        {
          for (File f : res.get().filesExported())
          {
            mp.addFilePane(new FileResult(null, "", f, tabs.get(ix)));
          }
        }
      }
    }
  }

  /**
   * aborted makes present report failure until serverStarted resets it; the message is added
   * directly rather than queued.
   */
  public void executionAborted(final RunContext context)
  {
    final MultiResultPane multiResultPane = servers.get(context.getServer());
    aborted = true;
    if (multiResultPane != null)
    {
      TextPaneUtil.addText(multiResultPane.getTextOutput(), "Execution aborted", WARNING_STYLE);
      multiResultPane.selectMessageTab();
    }
  }

  /**
   * The view must be an InlineResultView, or the cast fails.
   */
  public JPanel getView()
  {
    return (InlineResultView) view;
  }

  /**
   * Always removes index 0, because each removal shifts the rest down. With recreation, new tabs
   * append at the end, after the old ones: tabs A,B become B,A' and then A',B'.
   */
  public void clearPresentation(boolean clearOnly)
  {
      // removeTab changes the tab list, so walk over a copy of it
      List<Server> currentTabs = new ArrayList<>(tabs);
      for (Server server : currentTabs) {
        view.getView().remove(0);
        removeTab(server);
        if(!clearOnly) {
          createRunningTab(server);
        }
      }
  }

  /*
   * Clear results before exec
   */
  public void started()
  {
    // With the setting on, every tab and the table handler's messages are cleared.
    if (clearResultBeforeExec())
    {
        clearPresentation(true);
        tableHandler.removeMessages();
    }
  }

  /**
   * Returns the list itself, so callers see later additions and removals.
   */
  public List<Tuple<RunContext, IResultSetTable>> getResults()
  {
    return models;
  }
}
