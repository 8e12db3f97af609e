/*
 * Collects the SQL objects an identifier refers to and turns each into a list of popup menu
 * actions. Catalog objects come first, looked up through the SQL manager. Declared tables passed
 * in by the caller are added after them. Each object then gets actions for its type: run SELECT or
 * COUNT SQL through the runner, copy its column list to the clipboard, open the table editor, or
 * fetch and show its definition. Configured SQL tools for the object's type are added last. Only
 * the first object can supply a default action.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.completion;

import com.google.inject.Inject;
import com.torvirix.filerunner.completion.TokenFinder;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.sql.ISQLManager;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.view.EditorManager;
import com.torvirix.filerunner.view.editors.TableEditor;
import com.torvirix.filerunner.view.runners.IRunningState;
import com.torvirix.filerunner.view.runners.SQLScriptState;
import com.torvirix.filerunner.view.tools.SQLTool;
import com.siggemannen.core.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class DefaultPopupHandler implements IPopupHandler {

    private final SQLManager manager;
    private final EditorManager editorManager;
    private final ISQLManager runner;
    private final IRunningState scriptReporter;
    private final TableEditor editor;

    @Inject
    DefaultPopupHandler(
        SQLManager manager,
        EditorManager editorManager,
        ISQLManager runner,
        IRunningState scriptReporter,
        TableEditor editor) {
        this.manager = manager;
        this.editorManager = editorManager;
        this.runner = runner;
        this.scriptReporter = scriptReporter;
        this.editor = editor;
    }

    @Override
    public List<IPopupAction> getActionsForIdentifier(String token, TokenFinder finder, List<SQLObject> declareTables) {
        // The catalog lookup covers tables, views, procedures and the three function types, and
        // the declared tables are appended afterwards. A catalog hit therefore takes position 0
        // and the default action ahead of a declared table.
        List<SQLObject> objects = manager.getByName(token, SQLObjectType.TABLE, SQLObjectType.INLINE_TABLE_FUNCTION, SQLObjectType.SCALAR_FUNCTION, SQLObjectType.STORED_PROCEDURE, SQLObjectType.TABLE_FUNCTION, SQLObjectType.VIEW);
        // A declared table matches case-insensitively on its full name. It can also match on its
        // bare name, but only when the manager says it does not need a schema.
        for(SQLObject declares : declareTables) {
            if(declares.getFullName() != null && declares.getFullName().equalsIgnoreCase(token)) {
                objects.add(declares);
            } else if(declares.getName() != null && !manager.needsSchema(declares) && declares.getName().equalsIgnoreCase(token)) {
                objects.add(declares);
            }
        }

        // With no match the caller gets an empty list rather than null.
        if(objects.size() == 0)
            return new ArrayList<>();

        List<IPopupAction> actions = new ArrayList<>();
        populateActions(objects, actions);
        return actions;
    }

    /**
     * Actions are appended object by object, built-in ones first and then tools. For a table
     * followed by a view, only the table's "View data" is default. The view's actions and all tool
     * actions are not. Types outside the switch get tool actions only.
     */
    private void populateActions(List<SQLObject> objects, List<IPopupAction> actions) {
        List<SQLTool> tools = ConfigHandler.getConfig().getSqlTools();
        for (int i = 0; i < objects.size(); i++) {
            SQLObject ob = objects.get(i);
            switch (ob.getSQLType()) {
                case TABLE:
                    actions.add(selectData(ob, i == 0));
                    actions.add(countData(ob, false));
                    actions.add(openDefinitionAction(ob, false));
                    actions.add(copyColumns(ob, false));
                    actions.add(copyColumnsWithAlias(ob, false));
                    actions.add(copyColumnsWithSet(ob, false));
                    actions.add(editTable(ob, false));
                    break;
                case VIEW:
                    actions.add(selectData(ob, i == 0));
                    actions.add(countData(ob, false));
                    actions.add(openDefinitionAction(ob, false));
                    actions.add(copyColumns(ob, false));
                    actions.add(copyColumnsWithAlias(ob, false));
                    break;
                case STORED_PROCEDURE:
                case SCALAR_FUNCTION:
                case TABLE_FUNCTION:
                case INLINE_TABLE_FUNCTION:
                    actions.add(openDefinitionAction(ob, i == 0));
                    break;
            }

            // A tool is offered when its configured type list contains this object's type.
            actions.addAll(tools.stream().filter(f -> f.getTypes().contains(ob.getSQLType())).map(ff -> toolCommand(ff, ob)).collect(Collectors.toList()));
        }
    }

    private IPopupAction editTable(SQLObject ob, boolean def) {
        return new PopupAction("Edit table", () ->
            editor.editTable(ob, Optional.empty()),  def);
    }
    /**
     * Both placeholders are replaced by the same quoted object name. Tool actions use the
     * two-argument constructor, so they are never default.
     */
    private IPopupAction toolCommand(SQLTool tool, SQLObject ob) {
        return new PopupAction(tool.getTitle(), () -> {
            runner.runSQL(tool.getCommand()
                .replace("${selected}", ob.getContext().getQuotedName(ob))
                .replace("${alltext}", ob.getContext().getQuotedName(ob)));
        });
    }

    /**
     * The clipboard text starts with a tab, and each column is tab-prefixed and joined with
     * newline, tab and comma. Columns id and name give "\t\tid\n\t,\tname", with quoting as the
     * current context applies it.
     */
    private IPopupAction copyColumns(SQLObject ob, boolean defaultAction) {
        return new PopupAction("Copy columns", () -> {
            ClipboardUtils.setStringDataToClipboard(new StringBuilder()
                .append('\t')
                .append(ob.getColumns().stream().map(l -> new StringBuilder()
                    .append('\t')
                    .append(manager.getCurrentContext().getQuotedIdentifier(l.getName()))
                    .toString())
                    .collect(Collectors.joining("\n\t,"))
                ).toString());

        }, defaultAction);
    }

    /**
     * The alias is the first two characters of the object name, or the whole name if it is
     * shorter. Orders with column id yields a line like Or.id, each part quoted by the current
     * context.
     */
    private IPopupAction copyColumnsWithAlias(SQLObject ob, boolean defaultAction) {
        return new PopupAction("Copy columns with alias", () -> {
            ClipboardUtils.setStringDataToClipboard(new StringBuilder()
                .append('\t')
                .append(ob.getColumns().stream().map(l -> new StringBuilder()
                    .append('\t')
                    .append(manager.getCurrentContext().getQuotedIdentifier(ob.getName().substring(0, Math.min(ob.getName().length(), 2))))
                        .append(".")
                    .append(manager.getCurrentContext().getQuotedIdentifier(l.getName())).toString())
                    .collect(Collectors.joining("\n\t,"))
                ).toString());

        }, defaultAction);
    }

    /**
     * Each line has the form column = alias.column, using the same two-character alias as the
     * alias copy.
     */
    private IPopupAction copyColumnsWithSet(SQLObject ob, boolean defaultAction) {
        return new PopupAction("Copy set column values", () -> {
            ClipboardUtils.setStringDataToClipboard(new StringBuilder()
                .append('\t')
                .append(ob.getColumns().stream().map(l -> new StringBuilder()
                    .append('\t')
                    .append(manager.getCurrentContext().getQuotedIdentifier(l.getName()))
                        .append(" = ")
                    .append(manager.getCurrentContext().getQuotedIdentifier(ob.getName().substring(0, Math.min(ob.getName().length(), 2))))
                        .append(".")
                        .append(manager.getCurrentContext().getQuotedIdentifier(l.getName())).toString())
                    .collect(Collectors.joining("\n\t,"))
                ).toString());

        }, defaultAction);
    }

    private IPopupAction countData(SQLObject ob, boolean defaultAction) {
        return new PopupAction("Count rows", () ->
            runner.runSQL(manager.getCountRowsSQL(ob)), defaultAction);
    }

    /**
     * The generated SELECT is limited to 500 rows.
     */
    private IPopupAction selectData(SQLObject ob, boolean defaultAction) {
        return new PopupAction("View data", () ->
            runner.runSQL(manager.getSelectRowsSQL(ob, 500)), defaultAction);
    }

    /**
     * Where the definition goes is decided when the menu is built, not when the action is clicked.
     * It opens in a new tab if any of these hold: the current tab is a file, its text is longer
     * than the full name plus 3, the last run produced result sets, or a script is running. A
     * missing script state counts as zero result sets and not running. Otherwise the current tab
     * is overwritten and renamed, and the current database switches to the object's. For full name
     * dbo.T (5 characters), text of up to 8 characters is replaced.
     */
    private IPopupAction openDefinitionAction(SQLObject ob, boolean defaultAction) {
        Optional<SQLScriptState> state = scriptReporter.getCurrentState();
        Consumer<String> definitionConsumer;

        if(editorManager.currentTab().isAFile() || editorManager.getCurrentText().length() > ob.getFullName().length()+3 || state.map(SQLScriptState::getLastRunResultsSets).orElse(0) != 0 || state.map(SQLScriptState::isRunning).orElse(false)) {
            definitionConsumer = d -> editorManager.newFile(ob.getName(), d, new MapBuilder<String, Object>("db", ob.getContext().getDatabase()).build());
        } else {
            definitionConsumer = (s) -> {
                editorManager.getCurrentTab().setText(s);
                editorManager.replaceCurrent(ob.getName(), s);
                manager.setCurrent(ob.getContext().getDatabase());
            };
        }
        return new PopupAction("Open definition", () -> {
            // Fetching the definition takes a success consumer and an error callback. A failure
            // shows an information dialog with the exception message.
            manager.getObjectDefinition(ob, definitionConsumer, (e) -> {
                JOptionPane.showMessageDialog(editorManager.getCurrentTab(), new StringBuilder()
                    .append("Cannot open object definition of: ").append(ob.getFullName())
                    .append(". Error was: ").append(e.getMessage())
                    .toString(), "Opening definition failed", JOptionPane.INFORMATION_MESSAGE);
            });
        }, defaultAction);
    }


}
