/*
 * Builds the status bar of the main window and exposes the injected MainPanel's tree, file table,
 * folder field, database buttons and status bar. The constructor lays the bar out once: a status
 * label taking the free width, a 300 px results label with a warning mark, a 95 px timer slot, a
 * vertical separator and a 30 px running-icon slot. setRunningLabel and setRunningIcon add to
 * their slots without removing anything, so clearPreviousExecution is what empties those slots and
 * the results text.
 */
package com.torvirix.filerunner.view;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.view.core.JCheckBoxTree;
import com.torvirix.filerunner.view.core.TimerLabel;
import com.siggemannen.binding.AView;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.plaf.basic.BasicStatusBarUI;

@Singleton
public class RunnerView extends AView
{
    /**
     * Shared 10 px left padding for the status and results labels; the other sides are zero.
     */
    private static final Border CREATE_EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 10, 0, 0);
    final JCheckBoxTree tree;
    final JXTable fileTable;
    final JTextField browseFolder;
    private final MainPanel panel;
    final JButton addDBButton;
    final JButton reloadDBButton;
    private final JXStatusBar statusBar;
    private JLabel statusLabel;
    private JLabel resultsLabel;
    private JPanel timerPanel;
    private JPanel runningIcon;
    private JLabel warningIcon;

    @Inject
    public RunnerView(MainPanel panel)
    {
        this.panel = panel;
        this.tree = panel.getCheckBoxTree();
        this.fileTable = panel.fileTable;
        this.browseFolder = panel.browseFolder;
        this.addDBButton = panel.addDBButton;
        this.reloadDBButton = panel.reloadDBButton;
        this.statusBar = panel.statusBar;

        // Must run after statusBar is assigned above, because prepareStatusBar adds into it.
        prepareStatusBar();
    }

    public JLabel getStatusLabel()
    {
        return statusLabel;
    }

    private void prepareStatusBar()
    {

        // Turns off the UI's automatic separators between added components, so the only separator
        // is the one added before the running icon.
        statusBar.putClientProperty(BasicStatusBarUI.AUTO_ADD_SEPARATOR, false);

        statusLabel = new JLabel();
        statusLabel.setBorder(CREATE_EMPTY_BORDER);
        resultsLabel = new JLabel();
        resultsLabel.setBorder(CREATE_EMPTY_BORDER);
        warningIcon = new JLabel();
        timerPanel = new JPanel(new BorderLayout());

        runningIcon = new JPanel();

        // FILL lets the status panel take whatever width the three fixed-width slots leave.
        JXStatusBar.Constraint c1 = new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FILL);

        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(statusLabel, BorderLayout.CENTER);
        statusBar.add(statusPanel, c1);

        JPanel resultsPanel = new JPanel(new BorderLayout());
        resultsPanel.add(resultsLabel, BorderLayout.CENTER);
        resultsPanel.add(warningIcon, BorderLayout.EAST);
        statusBar.add(resultsPanel, constraint(300));
        statusBar.add(timerPanel, constraint(95));

        statusBar.add(new JSeparator(SwingConstants.VERTICAL));
        statusBar.add(runningIcon, constraint(30));

        statusBar.revalidate();
    }

    /**
     * Each call makes a new constraint with a fixed pixel width, so no two slots share one.
     */
    private JXStatusBar.Constraint constraint(int width)
    {
        JXStatusBar.Constraint c = new JXStatusBar.Constraint();
        c.setFixedWidth(width);
        return c;
    }

    public MainPanel getPanel()
    {
        return panel;
    }

    public void setRunningLabel(TimerLabel label)
    {
        // A null label is ignored, leaving the timer slot as it is.
        if (label == null) return;
        timerPanel.add(label, BorderLayout.CENTER);
    }

    public void setTransactionCount(int count)
    {
        // A positive count shows "!" in the warning label; zero or a negative count clears it. The
        // tooltip pluralises only above one: 1 gives "1 open transaction", 3 gives "3 open
        // transactions".
        if (count > 0)
        {
            resultsLabel.setToolTipText("Query has " + count + " open transaction" + (count > 1 ? "s" : ""));
            warningIcon.setText("!");
        }
        else
        {
            resultsLabel.setToolTipText("Query has " + count + " open transaction" + (count > 1 ? "s" : ""));
            warningIcon.setText("");
        }
    }

    public void clearPreviousExecution()
    {
        // Repaint after removing, so the emptied area is redrawn.
        timerPanel.removeAll();
        timerPanel.repaint();

        runningIcon.removeAll();
        runningIcon.repaint();

        resultsLabel.setText("");
    }


    public void setRunningIcon(JComponent cp)
    {
        if (cp == null) return;
        this.runningIcon.add(cp);
        this.runningIcon.repaint();
    }

    public void setResultsInfo(int numberOfRows, int numberOfResultSets, String sessionId)
    {
        // Same as the four-argument form with a transaction count of zero, so no red transactions
        // part appears.
        setResultsInfo(numberOfRows, numberOfResultSets, sessionId, 0);
    }

    /**
     * Each part is empty unless its condition holds: session only for a non-null sessionId, rows
     * only with at least one result set, transactions only for a positive tranCount. For example,
     * 12 rows, 2 result sets, session 57 and no transactions give "Session: (57)" then "Rows: 12,
     * results: 2"; with one result set the results count is left out.
     */
    public void setResultsInfo(int numberOfRows, int numberOfResultSets, String sessionId, int tranCount)
    {
        String s = "";
        if (sessionId != null)
            s = "<font style='font-size:10px; font-style: italic'>Session: (" + sessionId + ")&nbsp;&nbsp;" + "</font>";
        String tran = "";
        if (tranCount > 0)
            tran = "<font style='font-size:10px; color: red'>, transactions: " + tranCount;
        String resultets = "";
        if (numberOfResultSets > 0)
            resultets = "<font style='font-size:10px'>Rows: " + numberOfRows +
                    (numberOfResultSets > 1 ? ", results: " + numberOfResultSets : "") + "</font>";
        resultsLabel.setText(String.format("<html> %s %s %s</html>", s, resultets, tran));
    }

    @Override
    public String toString()
    {
        return hashCode() + super.toString();
    }
}
