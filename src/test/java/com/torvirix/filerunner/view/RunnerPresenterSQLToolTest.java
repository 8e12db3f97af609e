/*
 * Calls RunnerPresenter's private buildCommandFromTool by reflection and checks that a tool
 * command's ${selected}, ${filename} and ${dirpath} placeholders are filled from the selected
 * script and the current tab's file.
 */
package com.torvirix.filerunner.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tools.SQLTool;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;

/**
 * The command RunnerPresenter.runSQLTool runs for a SQL tool, read before it goes to the database.
 */
class RunnerPresenterSQLToolTest {

    @Test
    void sqlToolCommandGetsTheSelectionAndFileNameFilledIn() throws Exception {
        RunnerModel model = new RunnerModel();
        Runner runner = new Runner();
        runner.setSelectedScript("dbo.Orders");
        // The cursor token appears nowhere in the expected command; the selected script fills
        // ${selected}.
        runner.setCursorToken("ignored");
        runner.setCurrentEditor(new RSyntaxTextArea("select 1"));
        model.setObject(runner);
        // Only the model and the editor manager set below are needed, so the other collaborators
        // stay null.
        RunnerPresenter presenter = new RunnerPresenter(model, null, null, null, null, null, null, null, null, null);
        TabContent tab = new TabContent("orders.sql", "/work/sql/orders.sql", "select 1", "UTF-8");
        presenter.editorManager = (IEditorManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorManager.class },
                (p, m, a) -> m.getName().equals("currentTab") ? tab : null);
        SQLTool tool = new SQLTool();
        tool.setCommand("exec sp_help '${selected}' -- ${filename} in ${dirpath}");

        Method build = RunnerPresenter.class.getDeclaredMethod("buildCommandFromTool", SQLTool.class);
        // The method is private, so it is opened for the call.
        build.setAccessible(true);
        // ${dirpath} is the tab's path without the file name, so "/work/sql/orders.sql" gives
        // "/work/sql".
        assertEquals("exec sp_help 'dbo.Orders' -- orders.sql in /work/sql", build.invoke(presenter, tool));
    }
}
