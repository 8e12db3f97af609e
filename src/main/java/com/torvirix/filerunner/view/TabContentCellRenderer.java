/*
 * Renders each tab entry of a list as a label. getTitle builds the text from the tab's title or
 * file path, plus the first current database, the session id and the row totals from the SQL
 * manager's state for that tab. The card holder's current tab is shown bold, and the icon marks a
 * running query, a file tab or a text tab. For file tabs, the parent path is shortened from the
 * left so the line fits the narrower of the list and its parent.
 */
package com.torvirix.filerunner.view;

import com.google.common.base.Objects;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.ISQLManager;
import com.torvirix.filerunner.sql.RunContext;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.core.DatabaseUtils;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.ResultSetPresenter;
import com.torvirix.filerunner.view.runners.SQLScriptState;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.siggemannen.core.Tuple;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

@Singleton
public final class TabContentCellRenderer extends DefaultListCellRenderer
{
    private final CardHolder<TabContent> tabHolder;
    private final ISQLManager sqlManager;
    private static final ImageIcon FOLDER_ICON = IconUtils.getSmallIcon("folder.png");
    private static final ImageIcon TEXT_ICON = IconUtils.getSmallIcon("text.png");
    private static final ImageIcon RUNNING_ICON = IconUtils.getSmallIcon("flash.png");

    @Inject
    public TabContentCellRenderer(CardHolder<TabContent> tabHolder, ISQLManager sqlManager)
    {
        this.tabHolder = tabHolder;
        this.sqlManager = sqlManager;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected,
                                                  boolean cellHasFocus)
    {

        // The list is expected to hold only TabContent values; any other value fails this cast.
        TabContent tc = (TabContent)value;
        JLabel l = (JLabel)super.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus);
        l.setText(getTitle(tc, list));
        l.setToolTipText(tc.isAFile() ? tc.getFileName() : tc.getTitle());
        // Guava's Objects.equal also handles a null current tab.
        if (Objects.equal(tabHolder.current(), tc))
        {
            l.setFont(l.getFont().deriveFont(Font.BOLD));
        }
        else
        {
            l.setFont(l.getFont().deriveFont(Font.PLAIN));
        }

        // Only a running RunningTabContent gets the running icon, and its tooltip then starts with
        // "Executing query..."; otherwise file tabs get the folder icon and others the text icon.
        if (tc instanceof RunningTabContent)
        {
            if (((RunningTabContent)tc).isRunning())
            {
                l.setIcon(RUNNING_ICON);
                l.setToolTipText("Executing query..." + l.getToolTipText());
            }
            else
            {
                l.setIcon(tc.isAFile() ? FOLDER_ICON : TEXT_ICON);
            }
        }
        else
        {
            l.setIcon(tc.isAFile() ? FOLDER_ICON : TEXT_ICON);
        }

        return l;
    }

    private Optional<SQLScriptState> getState(TabContent tc)
    {
        return Optional.ofNullable(sqlManager.getForTab(tc));
    }

    String getTitle(TabContent tc, JList list)
    {
        String db = "";
        String prefix = "";
        Optional<SQLScriptState> state = getState(tc);
        // dbs is null and models is empty when the tab has no script state.
        List<ServerDatabase> dbs = state.map(SQLScriptState::getCurrentDatabases).orElse(null);
        List<Tuple<RunContext, IResultSetTable>> models = state.
                map(SQLScriptState::getResultSetPresenter).
                map(ResultSetPresenter::getResults).
                orElse(Collections.emptyList());
        // Only the first current database is shown, and the "<html>" prefix is set only here, so
        // titles without a database render as plain text.
        if (dbs != null && dbs.size() > 0)
        {
            ServerDatabase value = dbs.get(0);
            // The server part is blue and uses the server label, with user@server passed as the
            // fallback.
            String server = value != null && value.getDb() != null ? " <font color=blue>" +
                    StringUtils.isBlank(value.getDb().getServerLabel(), value.getDb().getUser() + "@" + value.getDb().getServer()) + "</font>" : "";
            prefix = "<html>";
            if (value != null && value.getDb() != null)
            {
                String blob = DatabaseUtils.getColorBlob(value.getDb());
                if (blob.length() > 0)
                {
                    prefix += blob;
                }
            }
            db = "&nbsp;" + (value != null ? value.getDatabase() : "") + server;
        }
        String id = "";
        IScriptRunner ss = getState(tc)
                .map(SQLScriptState::getScriptRunner)
                .orElse(null);
        if (ss != null)
        {
            try
            {
                String sessionId = ss.getSessionId();
                // Any failure to read the session id is swallowed and just leaves the id part out.
                if (sessionId != null) id = " [" + sessionId + "]";
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        // Sums row counts over all result tables. For example, tables of 10 and 5 rows add " Rows:
        // 15, results: 2,", while a single table of 10 rows adds only " Rows: 10".
        Optional<Integer> rows = models.stream().map(Tuple::second).
                map(IResultSetTable::getRowCount).
        reduce((i, j) -> i + j);
        if (rows.orElse(0) > 0) id += " Rows: " + rows.get() + (models.size() > 1 ? ", results: " + models.size() + "," : "");

        if (!tc.isAFile())
        {
            return prefix + tc.getTitle() + id + db;
        }

        File f = new File(tc.getFileName());
        String file = f.getName();
        String rest = StringUtils.isBlank(f.getParent(), "");
        Font font = getFont();
        FontMetrics metrics = getFontMetrics(font);
        String output = rest + File.separator + file + id + db;
        // Text width in pixels with the renderer's font, plus 50 px of margin.
        int width = metrics.stringWidth(output) + 50;
        int listWidth = (int)Math.min(list.getSize().getWidth(), list.getParent().getBounds().getWidth());

        if (listWidth < width)
        {
            rest = StringUtils.isBlank(f.getParent(), "");
            // find proportion to cut away
            int restChars = (int)(output.length() * (1.0 - listWidth / (width * 1.2)));
            if (restChars > rest.length())
            {
                rest = "";
            }
            else
            {
                rest = rest.substring(restChars);
            }
            return prefix + "..." + rest + File.separator + file + id + db;
        }

        // The full path fits, so it is shown unshortened.
        return prefix + output;
    }

}
