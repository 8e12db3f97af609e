package com.torvirix.filerunner.view.results;

import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.core.ButtonUtils;
import com.torvirix.filerunner.sql.RunContext;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.ComponentUtils;
import com.torvirix.filerunner.view.core.TableRowUtilities;
import com.torvirix.filerunner.view.core.WheelScrollLayerUI;
import com.torvirix.filerunner.view.results.export.FileExportHandler;
import com.torvirix.filerunner.view.results.export.FileResult;
import com.torvirix.filerunner.view.results.graph.GraphHandler;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.filerunner.view.tabs.TabUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;
import org.jdesktop.swingx.VerticalLayout;

/**
 * This is a class that is supposed to handle the output from multiple results.
 */
public class MultiResultPane {

	/**
	 * This is the panel with results and messages. 
	 */
	private final JTabbedPane pane;

	/**
	 * Null only until the constructor calls setTextEditor. Afterwards it is true while outputPane
	 * is shown in the messages tab and false while messagePane is; getTextOutput unboxes it.
	 */
	Boolean editorPaneActive;

	/**
	 * This is the panel used when we show all the messages.
	 */
	RTextArea messagePane;

	/**
	 * This is the panel used when we show all the messages.
	 */
	JTextPane outputPane;

	/**
	 * This is the panel where we place all the result tables. 
	 */
	JXMultiSplitPane splitPane;

	/**
	 * This is the object used to handle the result tables. Each table is put as a node in this layout. 
	 */
	MultiSplitLayout.Split split = new MultiSplitLayout.Split();

	/**
	 * We build up the nodes, later we add them to the split layout.
	 */
	List<MultiSplitLayout.Node> nodes = new ArrayList<>();

	/**
	 * Nodes count.
	 */
	int nodecount = 0;

	/**
	 * Scroller for the result tables when there are multiple tables.
	 */
	JScrollPane multiPane;

	/**
	 * Scroller for the result table when there is just one table.
	 */
	JScrollPane singlePane;

	/**
	 * The panel that will be placed in the tab. Could contain either singlePane or multiPane.
	 */
	JPanel resultPanel = new JPanel();

	/**
	 * Panel that gets added to the tab only when a query plan exists.
	 */
	JPanel queryPlanPanel;

	/**
	 * true if we should create query plans, false if we should not.
	 */
	private boolean qpenabled = true;

	/**
	 * Keeps track if we have switched to the multiple table view.
	 */
	boolean multiadded = false;

	/**
	 * If we have added multiple tables, then we need to save the first one.
	 */
	private JTable firstTable = null;

	/**
	 * The scroller for the first table.
	 */
	private JScrollPane firstPane = null;

	/**
	 * We need this to avoid treing to scroll to the bottom multiple times.
	 */
	private boolean scrolled = true;

	/**
	 * This is the panel that gets added to the "messages" tab.
	 */
	private final JPanel messagePanel;

	/**
	 * Keeps track if we have added a query plan tab to this pane.
	 */
	private boolean qplanTabAdded;

	/**
	 * This gets set to true when we start executing a script, and to value to false when the script has finished.
	 */
	private boolean started;

	/**
	 * This is the scroller for the query plan panel.
	 */
	private JScrollPane queryPlanPane;

	/**
	 * This is the handler for all graph-pane updates.
	 */
	private volatile GraphHandler handler = new GraphHandler();

	private FileExportHandler fileHandler = new FileExportHandler();

	/**
	 * Keeps track of if we have added the graph tab to this pane.
	 */
	private boolean graphAdded;

	/**
	 * Keeps track of if we have added the file tab to this pane.
	 */
	private boolean fileAdded;

	/**
	 * The file pane index.
	 */
	private int filePane;

	/**
	 * The query plan pane index.
	 */
	private int qpPane;

	/**
	 * The graph pane index.
	 */
	private int graphPane;

	/**
	 * Popup used for right clicking on the result tab.
	 */
	JPopupMenu onResultTab = null;

	/**
	 * Result sets backing the query plans, keyed by their identifier.
	 */
	private final Map<String, IResultSetTable> qpRepo = new HashMap<>();

	/**
	 * Constructor.
	 */
	public MultiResultPane() {
		// Column layout, so result tables are stacked top to bottom with dividers between them.
		split.setRowLayout(false);

		pane = new JTabbedPane();
		
		messagePanel = new JPanel();

		outputPane = new JTextPane();

		outputPane.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent me) {
				if (ButtonUtils.isRightClick(me)) {
					JPopupMenu popup = new JPopupMenu("Clear output");
					popup.add(new JMenuItem(new AbstractAction("Clear output", IconUtils.getSmallIcon("close.png")) {
						@Override
						public void actionPerformed(ActionEvent e) {
							outputPane.setText("");
						}
					}));
					popup.show(outputPane, me.getX(), me.getY());
				}
			}
		});

		ComponentUtils.removeTravelsalForComponent(outputPane, true);
		
		outputPane.setName("SQL OUTPUT TEXT");
				
		messagePanel.setLayout(new BorderLayout());

		// Add all panels to the messages pane.
		setTextEditor();
		
		// Add panels to root pane.
		pane.addTab("Results ", IconUtils.getSmallIcon("table.png"), resultPanel);
		// Results stays at index 0 and Messages at 1. The query plan, graph and export tabs are
		// always inserted from index 2 on, so these two indexes never move.
		pane.addTab("Messages ", IconUtils.getSmallIcon("text.png"), messagePanel);

		splitPane = new JXMultiSplitPane();
		splitPane.setPreferredSize(new Dimension(300, 300));
		((MultiSplitLayout) splitPane.getLayout()).setFloatingDividers(true);

		multiPane = new JScrollPane(splitPane);
		multiPane.setPreferredSize(new Dimension(300, 300));
		multiPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		singlePane = new JScrollPane();

		resultPanel.setLayout(new BorderLayout());

		// The split and the nodes list share children; addResultTable appends to nodes and sets
		// them again.
		split.setChildren(nodes);

		splitPane.setModel(split);

		pane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if (!ButtonUtils.isRightClick(me)) {
					return;
				}
				
				int tabNr = TabUtils.getTabForMouseEvent(pane, me);
				
				JPopupMenu menu = null;
				
				// Tab 0 has a menu only when onResultTab is set.
				if (tabNr == 0 && onResultTab != null) {
					menu = onResultTab;
				}

				// qpPane is 0 until the tab exists, so the flag is checked first to keep this from
				// matching the results tab.
				if (qplanTabAdded && (tabNr == getQpPane())) {
					
					menu = createPopupForQueryPlan();
					
				}else if(tabNr == 1){					
					menu = createPopupForMessagePane();						
				}
				
				if(menu != null){					
					menu.show(pane, me.getX(), me.getY());
				}
				
			}
		});
	}
	
	/**
	 * After Messages, tabs always end up ordered query plan, visualize, exports, whatever order
	 * they were added in. Each index field is 2 once its tab exists and 0 otherwise, and every
	 * earlier tab that is present adds one. With all three present: query plan 2, visualize 3,
	 * exports 4.
	 */
	private int getQpPane() {
		return qpPane;
	}

	private int getGraphPane() {
		return graphPane + ((this.qpPane > 0) ? 1 : 0);
	}

	private int getFilePane() {
		return filePane + ((qpPane > 0) ? 1 : 0) + ((graphPane > 0) ? 1 : 0);
	}

	public void setTextArea(){
		
		// Nothing to do when the text area is already shown. Null, before any view was chosen,
		// falls through.
		if(editorPaneActive != null && editorPaneActive == false){
			
			return;
		}

		messagePanel.removeAll();
				
		// A new text area is built on every switch; the old one went out with removeAll.
		messagePane = new RTextArea();
					
		TextPaneUtil.disableUndo(messagePane);
			
		// Carries the text over so switching views keeps the messages; the view left behind is
		// emptied.
		if(outputPane != null){			
			messagePane.setText(outputPane.getText());
			outputPane.setText("");			
		}
		
		messagePane.setHighlightCurrentLine(false);
		messagePane.setFont(new Font("Consolas", Font.PLAIN, 13));
		messagePane.setEditable(false);
		messagePane.setCursor(new Cursor(Cursor.TEXT_CURSOR));
		
		ComponentUtils.removeTravelsalForComponent(messagePane, true);		
		
		messagePane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if (ButtonUtils.isRightClick(me)) {					
					createPopupForMessagePane().show(messagePane, me.getX(), me.getY());
				}
			}			
		});

		JScrollPane messageScroll = new RTextScrollPane(messagePane);
		messageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		messageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		messagePanel.add(messageScroll);
			
		editorPaneActive = false;
		
	}
	
	/**
	 * The action asks getTextOutput at click time, so it clears whichever view is active then.
	 */
	private JPopupMenu createPopupForMessagePane() {
		
		JPopupMenu popup = new JPopupMenu("Clear output");
		popup.add(new JMenuItem(new AbstractAction("Clear output", IconUtils.getSmallIcon("close.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				getTextOutput().setText("");
			}
		}));
		
		return popup;
	}

	public void setTextEditor(){
		
		// Nothing to do when outputPane is already shown. The same outputPane instance is reused
		// on every switch.
		if(editorPaneActive != null && editorPaneActive == true){
			
			return;
		}
		
		messagePanel.removeAll();
							
		if (messagePane != null) {
			outputPane.setText(messagePane.getText());
			messagePane.setText("");	
		}
		
		JScrollPane messageScroll = new JScrollPane(outputPane);
		messageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		messageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		messagePanel.add(messageScroll);
		
		outputPane.setFont(new Font("Consolas", Font.PLAIN, 13));
		outputPane.setEditable(false);
				
		editorPaneActive = true;		
	}
	
	/**
	 * Make sure that the messages tab is selected.
	 */
	public void selectMessageTab() {
		pane.setSelectedIndex(1);
	}

	/**
	 * Make sure that the query plans tab is selected (if it exists).
	 */
	public void selectQPTab() {
		// getQpPane returns 0 before any query plan was added, which selects the Results tab.
		pane.setSelectedIndex(getQpPane());
	}

	/**
	 * Make sure that the result set tab is selected.
	 */
	public void selectResultsTab() {
		pane.setSelectedIndex(0);
	}

	/**
	 * Set if the results tab is bold (to indicate new results).
	 * @param results true if bold, false if not bold.
	 */
	public void highlightResultsTab(boolean results) {
		// getTabComponentAt is null unless a custom tab component was set, and then nothing
		// changes.
		JLabel label = ((JLabel) pane.getTabComponentAt(0));                                             
		if (label != null) {
		    label.setFont(label.getFont().deriveFont(results==true ? Font.BOLD : Font.PLAIN));
		}  
	}

	/**
	 * 
	 * @return the tabbed pane, never null.
	 */
	public JTabbedPane getPane() {

		return pane;
	}

	/**
	 * Get the text output text pane to enable print messages to it.
	 * @return the text output. Never null.
	 */
	public JTextComponent getTextOutput() {
		// Never null once constructed, because the constructor sets both editorPaneActive and a
		// view.
		return editorPaneActive ? outputPane : messagePane;
	}

	/**
	 * Remove all the results.
	 */
	public void removeResults() {
		// Returns to the state before the first table, so the next addResultTable uses the
		// single-table view again.
		resultPanel.removeAll();
		nodecount = 0;
		singlePane.removeAll();
		firstTable = null;
		firstPane = null;

		nodes.clear();

		splitPane.removeAll();
		splitPane.revalidate();
		splitPane.repaint();
		split.setChildren(new MultiSplitLayout.Node[0]);

		resultPanel.revalidate();
		resultPanel.repaint();
		multiadded = false;
	}

	/**
	 * The first table is shown alone in singlePane, but an empty scroller for it is already placed
	 * as leaf "0" in the split. When a second table arrives, the first table moves into that
	 * scroller and the results tab swaps singlePane for multiPane.
	 */
	public void addResultTable(final JTable table, RunContext context) {

		table.setMinimumSize(new Dimension(table.getMinimumSize().width, 400));

		// Shadows the tabbed-pane field; inside this method pane is the new table's scroller.
		JScrollPane pane = new JScrollPane();

		if (nodecount == 0) {
			singlePane.setViewportView(table);
			singlePane.setRowHeaderView(table.getTableHeader());
			firstTable = table;
			firstPane = pane;

			JTable numberTable = TableRowUtilities.addNumberColumn(table, 1, true, "");
			attachContextToNumberTable(numberTable, context);

			// Added only here for the first table, and not added again when the table moves to the
			// multi view.
			table.getTableHeader().addMouseListener(columnClickListener(table));

			resultPanel.add(singlePane);
		}

		// Runs once per batch of results, when the second table arrives.
		if (nodecount > 0 && multiadded == false) {
			multiadded = true;
			resultPanel.remove(singlePane);
			singlePane.remove(firstTable);

			firstPane.setViewportView(firstTable);
			firstPane.setRowHeaderView(firstTable.getTableHeader());

			JTable numberTable = TableRowUtilities.addNumberColumn(firstTable, 1, true, context.getDatabase());
			attachContextToNumberTable(numberTable, context);

			resultPanel.add(multiPane);
		}

		// Leaf names match the constraint used in splitPane.add below, so each scroller lands in
		// its own leaf.
		MultiSplitLayout.Leaf leaf = new MultiSplitLayout.Leaf(String.valueOf(nodecount));

		// A divider goes before every leaf but the first: three tables give Leaf, Divider, Leaf,
		// Divider, Leaf.
		if (nodecount != 0) {
			MultiSplitLayout.Divider divider = new MultiSplitLayout.Divider();
			nodes.add(divider);
		}
		nodes.add(leaf);
		split.setChildren(nodes);

		// False for the first table, so its scroller stays empty until the move above.
		if (multiadded) {
			pane.setRowHeaderView(table.getTableHeader());
			pane.setViewportView(table);

			JTable numberTable = TableRowUtilities.addNumberColumn(table, 1, true, context.getDatabase());
			attachContextToNumberTable(numberTable, context);

			table.getTableHeader().addMouseListener(columnClickListener(table));
		}

		// Reads splitPane's preferred width, which is the fixed 300 on the first call and the
		// computed width after the reset below.
		setOptimalTableScrollbarSize(pane, table);

		splitPane.add(pane, String.valueOf(nodecount));

		nodecount = nodecount + 1;
		
		// Drops the fixed 300x300 from the constructor so the preferred size is computed from the
		// layout and grows with each table.
		splitPane.setPreferredSize(null);
		
		splitPane.revalidate();
		splitPane.repaint();		
		resultPanel.revalidate();
		resultPanel.repaint();
	}

	/**
	 * Ctrl+left click on a header selects the whole column across all visible rows, and Shift adds
	 * to the current selection. Without Shift, clicking a column that is already selected with
	 * more than one row removes it. A single selected cell in another column is dropped first, so
	 * the click replaces it. Row ranges come from the row sorter, so the table must have one.
	 */
	private MouseAdapter columnClickListener(final JTable table) {
		return new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e) || !e.isControlDown()) {
					return;
				}

				// Marks the click as handled for other header listeners that check isConsumed.
				e.consume();
				int columnIndex = table.getTableHeader().columnAtPoint(e.getPoint());
				if (columnIndex == -1) {
					return;
				}
				
				boolean invertSelection = false;
				
				if(e.isShiftDown() == false){					
					//Mark if we have clicked on a selected column, in that case we should add selection instead.					
					for (int i1 : table.getSelectedColumns()) {
						if(i1 == columnIndex && table.getSelectedRowCount() > 1){
							invertSelection = true;
							break;
						}
					}
					
					//Remove selection of regular column click				
					if(table.getSelectedRowCount() == 1 && table.getSelectedColumn() != columnIndex && 
							table.getSelectedColumns().length == 1) {
						
						table.removeColumnSelectionInterval(table.getSelectedColumn(), table.getSelectedColumn());						
					}					
				}

				if (invertSelection) {					
					table.removeColumnSelectionInterval(columnIndex, columnIndex);
					
					// When the last selected column goes, the rows are cleared too; otherwise all
					// rows are selected again for the columns left.
					if(table.getSelectedColumns().length == 0){
						table.removeRowSelectionInterval(0, table.getRowSorter().getViewRowCount() - 1);
					}else{
						table.addRowSelectionInterval(0, table.getRowSorter().getViewRowCount() - 1);
					}					
				} else {
					table.addColumnSelectionInterval(columnIndex, columnIndex);
					table.addRowSelectionInterval(0, table.getRowSorter().getViewRowCount() - 1);
				}
			}
		};
	}

	private MouseAdapter QPListener() {
		return new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				if (ButtonUtils.isRightClick(me)) {
					
					createPopupForQueryPlan().show(me.getComponent(), me.getX(), me.getY());
				}
			}
		};
	}
	

	private JPopupMenu createPopupForQueryPlan() {
		
		JPopupMenu popup = new JPopupMenu("Clear query plans");
		
		popup.add(ActionUtils.createMenuAction("Clear output", IconUtils.getSmallIcon("close.png"), e -> {
			clearQueryPlans();
		}));
		
		// The enable or disable toggle is offered only while a script runs.
		if(isStarted()) {
			popup.addSeparator();
			popup.add(ActionUtils.createMenuAction(isQpenabled() ? "Disable query plans" : "Enable query plans", IconUtils.getSmallIcon("up_down_question.png"), e -> {
				setQpenabled(!isQpenabled());
			}, isQpenabled()));
		}
		
		return popup;
	}

	/**
	 * Call only after addQueryPlan has created the panel.
	 */
	public void clearQueryPlans() {		
		cleanUpQueryPlans();		
		queryPlanPanel.removeAll();
		queryPlanPanel.revalidate();
		queryPlanPane.repaint();		
	}

	/**
	 * The first call creates the tab at index 2, right after Messages, which shifts any visualize
	 * or export tab one place right.
	 */
	public void addQueryPlan(QueryPlanPanel planPanel, IResultSetTable resultSet) {
		if (qplanTabAdded == false) {
			queryPlanPane = new JScrollPane();
			queryPlanPanel = new JPanel();
			queryPlanPanel.setLayout(new VerticalLayout(0));
			queryPlanPane.setViewportView(queryPlanPanel);
			
			synchronized (this) {
				qpPane = 2;
				pane.insertTab("Query plan ", IconUtils.getSmallIcon("up_down_question.png"), new JLayer<>(queryPlanPane, new WheelScrollLayerUI()), null, getQpPane());
			}
			qplanTabAdded = true;
			queryPlanPanel.addMouseListener(QPListener());
		}

		// Each plan panel needs its own listener, because clicks on a child do not reach the
		// listener of the container behind it.
		planPanel.addMouseListener(QPListener());

		queryPlanPanel.add(planPanel);
		// Closed later by cleanUpQueryPlans or cleanUp. An identifier already present replaces the
		// earlier entry in the map.
		qpRepo.put(resultSet.getIdentifier(), resultSet);		
	}

	public void addGraphPane(GraphResult results) {

		// handler is null after cleanUp, so later graphs are ignored; empty result sets get no
		// graph.
		if (handler == null || results == null || results.getResultSet().getRowCount() == 0) {
			return;
		}

		if (graphAdded == false) {
			synchronized (this) {
				graphPane = 2;
				pane.insertTab("Visualize ", IconUtils.getSmallIcon("chart.png"), handler.getView(), null, getGraphPane());
			}
			
			// The first graph is generated only when the tab is first selected, and then the
			// listener removes itself. getGraphPane is read at that moment, so a query plan tab
			// inserted later is accounted for.
			ChangeListener changeListener = new ChangeListener() {
				private boolean fired = false; 
				@Override
				public void stateChanged(ChangeEvent e) {					
					if(fired == false && pane.getSelectedIndex() == getGraphPane()) {
						fired = true;
						handler.generateGraph(true);
						pane.removeChangeListener(this);
					}					
				}
			};	
						
			pane.addChangeListener(changeListener);						
			graphAdded = true;
		}

		handler.handle(results);
	}

	public void addFilePane(FileResult results) {
		if (fileAdded == false) {
			synchronized (this) {
				filePane = 2;
				pane.insertTab("Exports ", IconUtils.getSmallIcon("export2.png"), fileHandler.getView(), null, getFilePane());
			}
			fileAdded = true;
		}

		fileHandler.addResult(results);
	}

	/**
	 * Rows counted are clamped to 1..15, plus 50: row height 16 with 100 rows gives 50 + 16*15 =
	 * 290, and an empty table still gets 66. The minimum is always 50.
	 */
	private void setOptimalTableScrollbarSize(JScrollPane jsp, JTable t) {

		int howManyRows = Math.max(Math.min(t.getModel().getRowCount(), 15), 1);

		int height = 50 + (t.getRowHeight() * howManyRows);
		int minheight = 50 + (t.getRowHeight() * 0);

		jsp.setMinimumSize(new Dimension(splitPane.getPreferredSize().width, minheight));
		jsp.setPreferredSize(new Dimension(splitPane.getPreferredSize().width, height));
	}

	private void attachContextToNumberTable(JTable numberTable, RunContext context) {

		String file = context.getFile() != null ? "File: " + context.getFile() : "script";
		numberTable.getTableHeader().setToolTipText(file + "@" + context.getDatabase());
	}

	/**
	 * Scrolls only once per execution; startNewExecution re-arms it.
	 */
	public void scrollToTheBottom() {
		if (scrolled == true) {
			return;
		}

		// Validates first so the scroll bar's maximum includes newly added tables. A value past
		// the maximum is clamped by the scroll bar's model.
		resultPanel.validate();

		JScrollBar vertical = multiPane.getVerticalScrollBar();
		vertical.setValue(vertical.getMaximum() + 1);

		scrolled = true;
	}

	public void startNewExecution() {
		scrolled = false;
		started = true;
	}

	/**
	 * Call once: the handler is disposed and nulled, so later addGraphPane calls are ignored, and
	 * fileHandler is nulled too. Close failures are ignored so the remaining resources still get
	 * closed.
	 */
	public void cleanUp() {
		handler.dispose();		
		handler = null;
		cleanUpQueryPlans();
		
		try {
			fileHandler.close();
		} catch (IOException e) {
		}
		
		// cleanUpQueryPlans has already emptied the map when the plan panel exists, so this loop
		// only closes result sets when it did not.
		for (String key : this.qpRepo.keySet()) {
			try (IResultSetTable rs = this.qpRepo.get(key)) {
				//Just auto close.
			} catch (Exception e) {
			}
		}

		qpRepo.clear();
		fileHandler = null;
	}

	/**
	 * Closes graphs and result sets only when the query plan panel exists; the components stay in
	 * place for the caller to remove.
	 */
	private void cleanUpQueryPlans() {
		if (queryPlanPanel != null) {
			
			for (int i = 0; i < queryPlanPanel.getComponentCount(); i++) {
				Component cp = queryPlanPanel.getComponent(i);				
				if (cp instanceof QueryPlanPanel) {
					QueryPlanPanel qpp = (QueryPlanPanel) cp;
					if (qpp.getGraph() != null) {						
						try {
							qpp.getGraph().close();
						} catch (Exception e) {
						}
					}
				}
			}
			
			for (String key : this.qpRepo.keySet()) {
				try (IResultSetTable rs = this.qpRepo.get(key)) {
					//Just auto close.
				} catch (Exception e) {
				}
			}
			
			this.qpRepo.clear();
		}
	}

	public void finishExecution() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void selectFileTab() {
		pane.setSelectedIndex(getFilePane());
	}

	public boolean isQpenabled() {
		return qpenabled;
	}

	public void setQpenabled(boolean qpenabled) {
		this.qpenabled = qpenabled;
	}

	public Map<String, IResultSetTable> getQueryPlanRepo() {
		return qpRepo;
	}
}
