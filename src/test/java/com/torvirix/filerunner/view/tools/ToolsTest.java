/*
 * Modal dialogs are opened with invokeLater, so the event thread keeps running inside their loops.
 * Meanwhile the test thread polls for showing components through showing and acts on them with
 * invokeAndWait. It waits on CompletableFutures completed once the blocking call returns.
 * ToolRunner output comes back through a proxy IEditorManager whose newFile calls go into a queue.
 * Each test installs its own Config in the static ConfigHandler.
 */
package com.torvirix.filerunner.view.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.Runner;
import com.torvirix.filerunner.view.RunnerModel;
import com.torvirix.filerunner.view.core.HintTextField;
import com.torvirix.filerunner.view.core.OKCancelPanel;
import com.torvirix.filerunner.view.editors.SnippetInserter;
import com.torvirix.filerunner.view.editors.SnippetView;
import com.torvirix.filerunner.view.tabs.TabContent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.jdesktop.swingx.JXList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools as the Tools menu reaches them: external tools run through ToolRunner, the SQL tools
 * dialog's export and import, and a snippet saved with Tools › Save snippet and offered by
 * Edit › Insert snippet. The modal dialogs are answered from the test thread.
 */
class ToolsTest {

    @Test
    void externalToolRunsShWithItsArgumentsAndItsOutputComesBack() throws Exception {
        RunnerModel model = new RunnerModel();
        Runner runner = new Runner();
        runner.setSelectedScript("dbo.Orders");
        runner.setCurrentEditor(new RSyntaxTextArea("select 1"));
        model.setObject(runner);
        TabContent tab = new TabContent("orders.sql", "/work/sql/orders.sql", "select 1", "UTF-8");
        BlockingQueue<List<Object>> opened = new LinkedBlockingQueue<>();
        // currentTab answers with the tab, and each newFile call's arguments (title, then output)
        // go into the queue. Every call returns null.
        IEditorManager editors = (IEditorManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorManager.class },
                (p, m, a) -> {
                    if (m.getName().equals("currentTab"))
                        return tab;
                    if (m.getName().equals("newFile"))
                        opened.add(List.of(a));
                    return null;
                });
        ToolRunner toolRunner = new ToolRunner(editors, model, null);

        ExternalTool program = new ExternalTool();
        program.setTitle("Echo");
        program.setCommand("sh");
        // sh -c runs the quoted script with $0 set to "sh", $1 to the expanded ${filename} and $2
        // to "${selected} x". That makes the output "orders.sql|dbo.Orders x".
        program.setArguments("-c 'echo \"$1|$2\"' sh ${filename} \"${selected} x\"");
        SwingUtilities.invokeAndWait(() -> toolRunner.runTool(program));
        // The output arrives asynchronously. poll waits up to 10 seconds and returns null on
        // timeout, and the get then fails with a NullPointerException.
        List<Object> output = opened.poll(10, TimeUnit.SECONDS);
        assertEquals("Echo", output.get(0));
        assertEquals("orders.sql|dbo.Orders x\n", output.get(1));

        // One shell command line
        ExternalTool line = new ExternalTool();
        line.setTitle("Line");
        line.setCommand("echo ${onlyselected};");
        line.setArguments("echo ${dirpath} 1>&2");
        // In multicommand mode, command and arguments form one shell line. The test expects both
        // the stdout echo and the stderr echo of ${dirpath}, here /work/sql, in the output.
        line.setMulticommand(true);
        SwingUtilities.invokeAndWait(() -> toolRunner.runTool(line));
        output = opened.poll(10, TimeUnit.SECONDS);
        assertEquals("dbo.Orders\n/work/sql\n", output.get(1));

        // A value is one word of the line, quoted by the tool or not
        model.getSelectedScript().setValue("select * from t where n = 'x'");
        line.setCommand("echo ${onlyselected};");
        // The value appears unquoted in the command and inside double quotes in the arguments.
        // Both must echo back exactly, so it stays a single word either way.
        line.setArguments("echo \"${onlyselected}\"");
        SwingUtilities.invokeAndWait(() -> toolRunner.runTool(line));
        output = opened.poll(10, TimeUnit.SECONDS);
        assertEquals("select * from t where n = 'x'\nselect * from t where n = 'x'\n", output.get(1));
    }

    @Test
    void toolsExportedToJsnAndImportedAgainAreEqual(@TempDir Path dir) throws Exception {
        SQLTool count = new SQLTool();
        count.setTitle("Count");
        count.setCommand("select count(*) from ${selected}");
        count.setBinding("ctrl shift C");
        count.setTypes(new ArrayList<>(List.of(SQLObjectType.TABLE, SQLObjectType.VIEW)));
        SQLTool header = new SQLTool();
        header.setTitle("Header");
        header.setCommand("-- ${filename}");
        header.setTextmode(true);
        header.setShowInMenu(false);
        Config config = new Config();
        // The config holds copies made with the copy constructor, so comparing against the
        // originals at the end checks equality, not identity.
        config.setSqlTools(new ArrayList<>(List.of(new SQLTool(count), new SQLTool(header))));
        ConfigHandler.setConfig(config);
        File file = dir.resolve("tools.jsn").toFile();

        CompletableFuture<Void> closed = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            // handleSQLTools blocks until the dialog closes, and the future completes only after
            // that.
            ToolHandler.handleSQLTools(null);
            closed.complete(null);
        });
        SQLToolView view = showing(SQLToolView.class, c -> true);

        // Export opens a modal file chooser, so it is clicked with invokeLater and not
        // invokeAndWait.
        SwingUtilities.invokeLater(() -> view.exportButton.doClick());
        JFileChooser save = showing(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            save.setSelectedFile(file);
            save.approveSelection();
        });
        answer("Export successful", JOptionPane.OK_OPTION);
        assertTrue(file.isFile());

        // Count is removed, then Merge brings it back and skips the equal Header.
        SwingUtilities.invokeAndWait(() -> view.removeButton.doClick());
        SwingUtilities.invokeLater(() -> view.importButton.doClick());
        JFileChooser open = showing(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            open.setSelectedFile(file);
            open.approveSelection();
        });
        answer("Do you want to add or replace 1 element?", "Merge");
        answer("Import successful", JOptionPane.OK_OPTION);
        SwingUtilities.invokeAndWait(() -> view.okButton.doClick());
        closed.get(10, TimeUnit.SECONDS);

        // Merge appended Count after the Header that was kept.
        assertEquals(List.of(header, count), ConfigHandler.getConfig().getSqlTools());
    }

    @Test
    void editsAfterApplyAreDiscardedByCancel() throws Exception {
        SQLTool count = new SQLTool();
        count.setTitle("Count");
        count.setCommand("select count(*) from ${selected}");
        Config config = new Config();
        config.setSqlTools(new ArrayList<>(List.of(new SQLTool(count))));
        ConfigHandler.setConfig(config);

        CompletableFuture<Void> closed = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            ToolHandler.handleSQLTools(null);
            closed.complete(null);
        });
        SQLToolView view = showing(SQLToolView.class, c -> true);
        // Apply comes first. The title edit after it must not reach the config once Cancel is
        // pressed.
        SwingUtilities.invokeAndWait(() -> view.applyButton.doClick());
        SwingUtilities.invokeAndWait(() -> view.sqlTitleTextbox.setText("Changed"));
        SwingUtilities.invokeAndWait(() -> view.cancelButton.doClick());
        closed.get(10, TimeUnit.SECONDS);

        assertEquals(List.of(count), ConfigHandler.getConfig().getSqlTools());
    }

    @Test
    void savedSnippetIsOfferedByTheSnippetInserter() throws Exception {
        ConfigHandler.setConfig(new Config());

        // As Tools › Save snippet does it
        CompletableFuture<Void> saved = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            // addSnippet returns null when the dialog is cancelled, and only a non-null snippet is
            // stored.
            SQLTool snippet = new NewSnippetView().addSnippet(null, "select * from dbo.Orders");
            if (snippet != null)
                ToolHandler.addSnippet(snippet);
            saved.complete(null);
        });
        NewSnippetView snippetView = showing(NewSnippetView.class, c -> true);
        // Only the OK/Cancel panel in the same window as the snippet view matches.
        OKCancelPanel buttons = showing(OKCancelPanel.class,
                c -> SwingUtilities.getWindowAncestor(c) == SwingUtilities.getWindowAncestor(snippetView));
        SwingUtilities.invokeAndWait(() -> {
            snippetView.titleField.setText("Orders");
            buttons.getOkButton().doClick();
        });
        saved.get(10, TimeUnit.SECONDS);
        // As Add in Tools › SQL tools… leaves a tool given no command
        SQLTool untitled = new SQLTool();
        untitled.setTitle("Untitled");
        // The untitled tool has no command, and it must not break the inserter or show up under
        // the "Ord" filter.
        ConfigHandler.getConfig().getSqlTools().add(untitled);

        // As Edit › Insert snippet does it, with "Ord" typed in the filter
        CompletableFuture<SQLTool> chosen = new CompletableFuture<>();
        // present blocks in a modal dialog and returns the chosen tool, which completes the
        // future.
        SwingUtilities.invokeLater(() -> chosen.complete(new SnippetInserter().present(ConfigHandler.getConfig().getSqlTools(), null)));
        JXList list = showing(JXList.class, l -> SwingUtilities.getAncestorOfClass(SnippetView.class, l) != null);
        HintTextField filter = showing(HintTextField.class, f -> SwingUtilities.getAncestorOfClass(SnippetView.class, f) != null);
        List<String> offered = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // The list is read in the same event-thread task right after the filter text changes,
            // so the filter must apply synchronously.
            filter.setText("Ord");
            for (int i = 0; i < list.getElementCount(); i++)
                offered.add(((SQLTool) list.getElementAt(i)).getTitle());
        });
        assertEquals(List.of("Orders"), offered);
        JButton insert = showing(JButton.class, b -> "Insert snippet".equals(b.getText()));
        SwingUtilities.invokeAndWait(insert::doClick);
        assertEquals("select * from dbo.Orders", chosen.get(10, TimeUnit.SECONDS).getCommand());
    }

    /**
     * Answers the showing option pane with the given message by choosing value.
     */
    private static void answer(String message, Object value) throws Exception {
        // The message must equal the given string exactly.
        JOptionPane pane = showing(JOptionPane.class, p -> message.equals(p.getMessage()));
        // Setting the value of a JOptionPane shown as a dialog closes that dialog with the value.
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }

    /**
     * Waits up to 10 s for a component of the type in a showing window.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T showing(Class<T> type, Predicate<T> matches) throws Exception {
        // 100 tries with 100 ms pauses give roughly 10 seconds before the AssertionError.
        for (int i = 0; i < 100; i++) {
            Object[] found = new Object[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    // Only showing windows are searched, and the search stops at the first window
                    // with a match.
                    if (w.isShowing() && found[0] == null)
                        found[0] = find(w, type, matches);
                }
            });
            if (found[0] != null)
                return (T) found[0];
            Thread.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> matches) {
        // Depth-first, testing the component itself before its children, and returning the first
        // match or null.
        if (type.isInstance(c) && matches.test((T) c))
            return (T) c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, matches);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
