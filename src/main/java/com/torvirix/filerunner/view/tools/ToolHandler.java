/*
 * Builds and runs the editors for two kinds of tool lists kept in the application config: SQL
 * tools and external tools. Each editor copies the config list into a holder, binds the view's
 * controls to model properties of the selected tool, and wires buttons for add, duplicate, remove,
 * reorder, JSON file and clipboard import/export, and OK/Apply/Cancel. Edits stay in the holder
 * until OK or Apply writes new tool objects back into the config and starts a background save;
 * Cancel only closes. Imports from either editor go through importToolsInternal, which asks
 * whether to add, merge or replace when the list is not empty. addSnippet appends to the config
 * list directly, outside any editor.
 */
package com.torvirix.filerunner.view.tools;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.core.Feedback;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.GsonFactory;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.APropertyListModel;
import com.siggemannen.binding.IListProperty;
import com.siggemannen.binding.IProperty;
import com.siggemannen.binding.ListModelClass;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

public class ToolHandler {
    /**
     * Serves both reading and writing: every import and export in this class parses or produces
     * JSON with this one instance.
     */
    static final Gson GSON_WRITER = GsonFactory.forWriting();
    /**
     * Filter offered when choosing a file to import; exportTools builds its own filter with the
     * same label and extension.
     */
    static final FileFilter JSON_FILTER = new FileNameExtensionFilter("JSON (*.jsn)", "jsn");
    /**
     * Import and export name the charset explicitly, so a file written here reads back the same
     * whatever the platform default charset is.
     */
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * Only static members, so no instances are needed.
     */
    private ToolHandler() {
    }

    /**
     * Merges tools parsed from a file or the clipboard into the editor's list model. The list
     * model is changed in place, and a success message follows any choice other than closing or
     * Cancel.
     */
    static <T> void importToolsInternal(JFrame frame, List<T> fromJson, APropertyListModel<T> objectsModel) {
        // Stays 0 (Add) when the list is empty, so importing into an empty editor appends without
        // asking.
        int opt = 0;
        // The four buttons map to return values 0 to 3 by array position; closing the dialog gives
        // CLOSED_OPTION. The count in the question is the size of the current list, not of the
        // import.
        if (objectsModel.getSize() > 0)
            opt = JOptionPane.showOptionDialog(frame, "Do you want to add or replace " + objectsModel.getSize() +
                    (objectsModel.getSize() > 1 ? " elements" : " element") + "?", "Confirm import", JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, new String[]{"Add", "Merge", "Replace all", "Cancel"}, "Add");

        switch (opt) {
            // Closing the dialog and the fourth button (Cancel) both leave the list untouched and
            // show no message.
            case JOptionPane.CLOSED_OPTION:
            case 3:
                return;
            // Add appends every imported entry, even ones equal to existing entries. Example:
            // existing [A, B] plus import [B, C, C] gives [A, B, B, C, C].
            case 0:
                for (T tool : fromJson) {
                    objectsModel.addElement(tool);
                }
                break;
            // Merge checks each entry against the list as it grows, so duplicates inside the
            // import are dropped too. With the same example, [A, B] plus [B, C, C] gives [A, B,
            // C]; what counts as equal depends on the tool type's equals.
            case 1:
                for (T tool : fromJson) {
                    if (!objectsModel.getObject().contains(tool))
                        objectsModel.addElement(tool);
                }
                break;
            // Replace discards all current entries and takes the imported list in their place.
            case 2:
                objectsModel.clearAndSetNew(fromJson);
                break;
            default:
                //Impossible
                return;
        }
        JOptionPane.showMessageDialog(frame, "Import successful");
    }

    /**
     * Opens the SQL tool editor over a working list built from the config. The config's list is
     * replaced only when saveSettings runs, so closing with Cancel leaves the config as it was
     * loaded.
     */
    public static void handleSQLTools(JFrame frame) {
        SQLToolView tv = new SQLToolView();
        SQLToolHolder t = new SQLToolHolder();
        SQLToolModel aModel = new SQLToolModel();
        Config c = ConfigHandler.getConfig();
        // Each config entry is passed through the SQLTool(SQLTool) constructor, and the results
        // form a new list, so adding, removing and reordering in the editor never touch the
        // config's list.
        t.setObjects(c.getSqlTools().stream().map(SQLTool::new).collect(Collectors.toList()));

        // Anonymous presenter; its private helpers capture frame, c, t and tv from the enclosing
        // method.
        APresenter<SQLToolHolder, SQLToolModel, SQLToolView> presenter = new APresenter<SQLToolHolder, SQLToolModel, SQLToolView>(aModel, tv) {
            @Override
            protected void initBindings() {
                bind(this.view.sqlTitleTextbox).to(aModel.title);
                bind(this.view.sqlCommandTextArea).to(aModel.command);
                bind(this.view.runInTextModeCheckbox).to(aModel.textmode);
                bind(this.view.toolList).to(aModel.objectsModel);
                bind(this.view.bindingTextField).to(aModel.binding);
                bind(this.view.showInMenuCheckbox).to(aModel.showInMenu);
                // The types list offers every SQLObjectType except UNKNOWN; the selected values
                // are bound to the current tool's types.
                bind(this.view.typesList).toSelection(aModel.types, Arrays.asList(SQLObjectType.values()).stream().filter(f -> f != SQLObjectType.UNKNOWN).collect(Collectors.toList()));

                // Every selection change, including a change to nothing, re-enables or disables
                // the editing controls.
                aModel.objectsModel.addSelectionChangeListener((item, index) -> enableButtons(item));

                // When title, command or textmode change, objectsModel is told that its current
                // element was updated. Edits to binding, showInMenu or types do not trigger this
                // call.
                this.addListenersToProperties(() -> aModel.objectsModel.currentElementUpdated(),
                        aModel.title, aModel.command, aModel.textmode);

                // One popup is built per editor and reused. Each entry inserts its mapped text
                // from ITool.TOOL_MAP at the caret of the command area, replacing any selected
                // text.
                JPopupMenu jp = new JPopupMenu();

                for (final String key : ITool.TOOL_MAP.keySet()) {
                    JMenuItem jm = new JMenuItem(key);
                    jp.add(jm);
                    jm.addActionListener(z -> {
                        this.view.sqlCommandTextArea.replaceSelection(ITool.TOOL_MAP.get(key));
                        jp.setVisible(false);
                    });
                }

                // Shows the popup at the top-left corner of the help button.
                this.view.sqlArgumentHelpButton.addActionListener(l -> jp.show(this.view.sqlArgumentHelpButton, 0, 0));

                // A new tool gets the title "Untitled" and is selected at once, so the bound
                // fields show it.
                this.view.addButton.addActionListener(l -> {
                    SQLTool tool = new SQLTool();
                    tool.setTitle("Untitled");
                    this.model.objectsModel.addElement(tool);
                    this.model.objectsModel.setSelectedItem(tool);

                    // Deferred to a later event so focus, select-all and scrolling happen after
                    // the selection change has been handled; the list then scrolls to its last
                    // index.
                    SwingUtilities.invokeLater(() -> {
                        this.view.sqlTitleTextbox.requestFocusInWindow();
                        this.view.sqlTitleTextbox.selectAll();
                        this.view.toolList.ensureIndexIsVisible(this.model.objectsModel.getSize() - 1);
                    });
                });
                // Builds the duplicate from the selected tool with the copy constructor. The
                // button is enabled only while a tool is selected, so the selection here is not
                // null.
                this.view.duplicateButton.addActionListener(l -> {
                    SQLTool tool = new SQLTool(aModel.objectsModel.getSelectedItem());
                    tool.setTitle(tool.getTitle() + " (Copy)");
                    this.model.objectsModel.addElement(tool);
                    this.model.objectsModel.setSelectedItem(tool);

                    SwingUtilities.invokeLater(() -> {
                        this.view.sqlTitleTextbox.requestFocusInWindow();
                        this.view.sqlTitleTextbox.selectAll();
                        this.view.toolList.ensureIndexIsVisible(this.model.objectsModel.getSize() - 1);
                    });
                });

                // "sqltools.jsn" is only the file name suggested in the save dialog.
                this.view.exportButton.addActionListener(l -> exportTools("sqltools.jsn", aModel.objectsModel, this.view));
                this.view.importButton.addActionListener(l -> importTools());
                // Remove and the two move buttons act on the current element; true moves it up,
                // false moves it down.
                this.view.removeButton.addActionListener(l -> aModel.objectsModel.removeCurrentElement());
                this.view.upButton.addActionListener(l -> aModel.objectsModel.moveCurrentElement(true));
                this.view.downButton.addActionListener(l -> aModel.objectsModel.moveCurrentElement(false));

                this.view.cancelButton.addActionListener(l -> tv.close());
                // OK saves, then closes; Apply saves and keeps the dialog open.
                this.view.okButton.addActionListener(l -> {
                    saveSettings();
                    tv.close();
                });
                this.view.applyButton.addActionListener(l -> {
                    saveSettings();
                });
                // The menu is rebuilt on each click, so the export entry appears only while the
                // list has tools.
                this.view.advancedButton.addActionListener(l -> {
                    JPopupMenu menu = new JPopupMenu("Advanced menu");
                    if (this.model.objectsModel.getSize() > 0) {
                        menu.add(ActionUtils.createAction("Export to clipboard",
                                () -> {
                                    // Serialises the whole current list, not only the selected
                                    // tool, in the same JSON form as the file export.
                                    StringWriter writer = new StringWriter();
                                    GSON_WRITER.toJson(this.model.objectsModel.getObject(), writer);
                                    ClipboardUtils.setStringDataToClipboard(writer.toString());
                                    JOptionPane.showMessageDialog(this.view, "Export successful");
                                }));
                    }
                    // Import from the clipboard is always offered, even when the list is empty.
                    menu.add(ActionUtils.createAction("Import from clipboard",
                            () -> {
                                String s = ClipboardUtils.getStringDataFromClipboard();
                                // An empty or absent clipboard text ends the action silently.
                                if (s == null || s.length() == 0)
                                    return;
                                try {
                                    // The TypeToken subclass carries the full List<SQLTool> type
                                    // at runtime, which Gson needs to build SQLTool elements
                                    // instead of generic maps.
                                    List<SQLTool> fromJson = GSON_WRITER.fromJson(s, new TypeToken<List<SQLTool>>() {
                                    }.getType());
                                    // An empty parsed list is ignored, so no dialog and no success
                                    // message appear.
                                    if (fromJson.size() > 0)
                                        ToolHandler.importToolsInternal(frame, fromJson, aModel.objectsModel);
                                } catch (JsonParseException ex) {
                                    // A JsonParseException gets a plain message; any other
                                    // exception goes to the error dialog with its details.
                                    new Feedback().showMessage(this.view, "The data in clipboard doesn't appear to be in valid SQL Tool data format");
                                } catch (Exception ex) {
                                    new com.siggemannen.view.Feedback().showError(frame, "Error while parsing", "Error while clipboard into sql tools", ex);
                                }
                            }));
                    menu.show(this.view.advancedButton, 0, 0);
                });
            }

            // A null file means the chooser was cancelled. The reader is closed by
            // try-with-resources, and any exception, parse or I/O, is reported through the error
            // dialog. Unlike the clipboard path, an empty parsed list is passed on; with a
            // non-empty editor, choosing "Replace all" then clears it.
            private void importTools() {
                File f = FileUtils.openFile(this.view, JSON_FILTER);
                if (f != null) {
                    try (Reader reader = new InputStreamReader(new FileInputStream(f), CHARSET_NAME)) {
                        List<SQLTool> fromJson = GSON_WRITER.fromJson(reader, new TypeToken<List<SQLTool>>() {
                        }.getType());
                        importToolsInternal(frame, fromJson, this.model.objectsModel);
                    } catch (Exception ex) {
                        new com.siggemannen.view.Feedback().showError(this.view, "Error importing tools",
                                "File couldn't be read due to: " + ex.getMessage(), ex);
                    }
                }
            }

            private void saveSettings() {
                // Writes copies of the holder's tools into the config and saves it in the background.
                // Apply keeps the dialog open, OK also closes it.
                c.setSqlTools(t.getObjects().stream().map(SQLTool::new).collect(Collectors.toList()));
                ConfigHandler.saveInBackground();
            }

            // With no selection, every control that edits or moves a tool is switched off; text
            // fields become read-only rather than disabled.
            private void enableButtons(SQLTool item) {
                enableControl(item != null, this.view.downButton, this.view.upButton, this.view.duplicateButton, this.view.removeButton,
                        this.view.sqlTitleTextbox, this.view.sqlCommandTextArea, this.view.sqlArgumentHelpButton, this.view.runInTextModeCheckbox,
                        this.view.showInMenuCheckbox, this.view.typesList, this.view.bindingTextField);
            }

            // Runs once the holder is set on the presenter. Selecting the first tool fires the
            // selection listener, which enables the controls. For an empty list the controls are
            // set directly from the current selection, which disables them when that selection is
            // null.
            @Override
            protected void afterObjectSet() {
                if (aModel.objectsModel.getSize() > 0) {
                    aModel.objectsModel.setSelectedItem(aModel.objectsModel.getElementAt(0));
                } else
                    enableButtons(aModel.objectsModel.getSelectedItem());
            }
        };

        // Setting the holder comes before showing the view, so the dialog opens with its list
        // filled and the first tool selected.
        presenter.setObject(t);
        tv.editTools(frame);
    }

    /**
     * Text components are made read-only instead of disabled, so their text stays readable and
     * selectable. All other components, buttons, checkboxes and lists, are enabled or disabled.
     */
    static void enableControl(boolean enable, JComponent... components) {
        for (JComponent comp : components) {
            if (comp instanceof JTextComponent)
                ((JTextComponent) comp).setEditable(enable);
            else
                comp.setEnabled(enable);
        }
    }

    /**
     * Appends to the config's list itself and starts a background save; no editor list is
     * involved.
     */
    public static void addSnippet(SQLTool snippet) {
        Config c = ConfigHandler.getConfig();
        c.getSqlTools().add(snippet);
        ConfigHandler.saveInBackground();
    }

    /**
     * Opens the external tool editor. It follows the SQL editor's flow: a working list built from
     * the config, bound fields for the current tool, and a write-back only from OK or Apply.
     */
    public static void handleExternalTools(JFrame mainFrame) {
        ExternalToolView tv = new ExternalToolView();
        ExternalToolHolder t = new ExternalToolHolder();
        ExternalToolModel aModel = new ExternalToolModel();
        Config c = ConfigHandler.getConfig();
        // As in the SQL editor, each entry goes through the copy constructor into a new list, so
        // editor changes stay out of the config until saved.
        t.setObjects(c.getExternalTools().stream().map(ExternalTool::new).collect(Collectors.toList()));

        APresenter<ExternalToolHolder, ExternalToolModel, ExternalToolView> presenter = new APresenter<ExternalToolHolder, ExternalToolModel, ExternalToolView>(aModel, tv) {
            @Override
            protected void initBindings() {
                bind(this.view.titleTextbox).to(aModel.title);
                bind(this.view.commandTextBox).to(aModel.command);
                bind(this.view.multiCommandCheckBox).to(aModel.multicommand);
                bind(this.view.argumentTextBox).to(aModel.arguments);
                bind(this.view.toolList).to(aModel.objectsModel);
                bind(this.view.bindingTextField).to(aModel.binding);

                // The chosen file's absolute path is appended to the text already in the command
                // box, not put in its place. A null file means the chooser was cancelled.
                this.view.browseCommandButton.addActionListener(l -> {
                    File f = FileUtils.openFile(this.view.browseCommandButton);
                    if (f != null) {
                        this.view.commandTextBox.setText(this.view.commandTextBox.getText() + f.getAbsolutePath());
                    }
                });

                aModel.objectsModel.addSelectionChangeListener((item, index) -> enableButtons(item));

                // These four property changes notify objectsModel of an update to the current
                // element; changes to binding do not.
                this.addListenersToProperties(() -> aModel.objectsModel.currentElementUpdated(),
                        aModel.title, aModel.command, aModel.arguments, aModel.multicommand);

                // The entries insert their mapped text into the command box, even though the popup
                // opens from the argument help button.
                JPopupMenu jp = new JPopupMenu();

                for (final String key : ITool.TOOL_MAP.keySet()) {
                    JMenuItem jm = new JMenuItem(key);
                    jp.add(jm);
                    jm.addActionListener(z -> {
                        this.view.commandTextBox.replaceSelection(ITool.TOOL_MAP.get(key));
                        jp.setVisible(false);
                    });
                }

                this.view.argumentHelpButton.addActionListener(l -> jp.show(this.view.argumentHelpButton, 0, 0));

                // Same add flow as the SQL editor: a new "Untitled" tool is appended and selected.
                // Focusing its title field is deferred until after the selection change.
                this.view.addButton.addActionListener(l -> {
                    ExternalTool tool = new ExternalTool();
                    tool.setTitle("Untitled");
                    this.model.objectsModel.addElement(tool);
                    this.model.objectsModel.setSelectedItem(tool);

                    SwingUtilities.invokeLater(() -> {
                        this.view.titleTextbox.requestFocusInWindow();
                        this.view.titleTextbox.selectAll();
                        this.view.toolList.ensureIndexIsVisible(this.model.objectsModel.getSize() - 1);
                    });
                });
                // The duplicate is built from the selected tool, which is not null here because
                // the button is disabled without a selection.
                this.view.duplicateButton.addActionListener(l -> {
                    ExternalTool tool = new ExternalTool(aModel.objectsModel.getSelectedItem());
                    tool.setTitle(tool.getTitle() + " (Copy)");
                    this.model.objectsModel.addElement(tool);
                    this.model.objectsModel.setSelectedItem(tool);

                    SwingUtilities.invokeLater(() -> {
                        this.view.titleTextbox.requestFocusInWindow();
                        this.view.titleTextbox.selectAll();
                        this.view.toolList.ensureIndexIsVisible(this.model.objectsModel.getSize() - 1);
                    });
                });

                // "exttools.jsn" is only the file name suggested in the save dialog.
                this.view.exportButton.addActionListener(l -> exportTools("exttools.jsn", aModel.objectsModel, this.view));
                this.view.importButton.addActionListener(l -> importTools());
                this.view.removeButton.addActionListener(l -> aModel.objectsModel.removeCurrentElement());
                this.view.upButton.addActionListener(l -> aModel.objectsModel.moveCurrentElement(true));
                this.view.downButton.addActionListener(l -> aModel.objectsModel.moveCurrentElement(false));
                this.view.cancelButton.addActionListener(l -> tv.close());
                this.view.okButton.addActionListener(l -> {
                    saveSettings();
                    tv.close();
                });

                // The menu is rebuilt on each click; the clipboard export is listed only when the
                // list has tools.
                this.view.advancedButton.addActionListener(l -> {
                    JPopupMenu menu = new JPopupMenu("Advanced menu");
                    if (this.model.objectsModel.getSize() > 0) {
                        menu.add(ActionUtils.createAction("Export to clipboard",
                                () -> {
                                    StringWriter writer = new StringWriter();
                                    GSON_WRITER.toJson(this.model.objectsModel.getObject(), writer);
                                    ClipboardUtils.setStringDataToClipboard(writer.toString());
                                    JOptionPane.showMessageDialog(this.view, "Export successful");
                                }));
                    }

                    menu.add(ActionUtils.createAction("Import from clipboard",
                            () -> {
                                String s = ClipboardUtils.getStringDataFromClipboard();
                                if (s == null || s.length() == 0)
                                    return;
                                try {
                                    // Parses into ExternalTool elements. Empty clipboard text and
                                    // empty lists end the action early, as in the SQL editor.
                                    List<ExternalTool> fromJson = GSON_WRITER.fromJson(s, new TypeToken<List<ExternalTool>>() {
                                    }.getType());
                                    if (fromJson.size() > 0)
                                        ToolHandler.importToolsInternal(mainFrame, fromJson, aModel.objectsModel);
                                } catch (JsonParseException ex) {
                                    new Feedback().showMessage(this.view, "The data in clipboard doesn't appear to be in valid SQL Tool data format");
                                } catch (Exception ex) {
                                    new com.siggemannen.view.Feedback().showError(mainFrame, "Error while parsing", "Error while clipboard into sql tools", ex);
                                }
                            }));
                    menu.show(this.view.advancedButton, 0, 0);
                });

                this.view.applyButton.addActionListener(l -> {
                    saveSettings();
                });
            }

            // Reads an ExternalTool list as UTF-8 and hands it to importToolsInternal. A cancelled
            // chooser does nothing, and any exception goes to the error dialog.
            private void importTools() {
                File f = FileUtils.openFile(this.view, JSON_FILTER);
                if (f != null) {
                    try (Reader reader = new InputStreamReader(new FileInputStream(f), CHARSET_NAME)) {
                        List<ExternalTool> fromJson = GSON_WRITER.fromJson(reader, new TypeToken<List<ExternalTool>>() {
                        }.getType());
                        importToolsInternal(mainFrame, fromJson, this.model.objectsModel);
                    } catch (Exception ex) {
                        new com.siggemannen.view.Feedback().showError(this.view, "Error importing tools",
                                "File couldn't be read due to: " + ex.getMessage(), ex);
                    }
                }
            }

            // Reached only from OK and Apply. Each edited tool is passed through the
            // ExternalTool(ExternalTool) constructor, the resulting list replaces the config's
            // external tools, and a background save follows.
            private void saveSettings() {
                c.setExternalTools(t.getObjects().stream().map(ExternalTool::new).collect(Collectors.toList()));
                ConfigHandler.saveInBackground();
            }

            // Switches the editing, moving and browse controls on only while a tool is selected;
            // text fields toggle editability instead.
            private void enableButtons(ExternalTool item) {
                enableControl(item != null, this.view.downButton, this.view.upButton, this.view.duplicateButton, this.view.removeButton,
                        this.view.titleTextbox, this.view.commandTextBox, this.view.argumentHelpButton,
                        this.view.browseCommandButton, this.view.argumentTextBox, this.view.multiCommandCheckBox,
                        this.view.bindingTextField);
            }

            // Selecting the first tool enables the controls through the selection listener. An
            // empty list applies the current selection directly instead.
            @Override
            protected void afterObjectSet() {
                if (aModel.objectsModel.getSize() > 0) {
                    aModel.objectsModel.setSelectedItem(aModel.objectsModel.getElementAt(0));
                } else
                    enableButtons(aModel.objectsModel.getSelectedItem());
            }
        };

        // The holder is set before the view is shown, so the dialog opens on a filled and selected
        // list.
        presenter.setObject(t);
        tv.editTools(mainFrame);
    }

    /**
     * Writes the whole list as JSON to a file the user picks, with the tools argument as the
     * suggested name. An empty list or a cancelled chooser does nothing.
     */
    static <E> void exportTools(String tools, APropertyListModel<E> objectsModel, Component view) {
        if (objectsModel.getSize() > 0) {
            File f = FileUtils.saveFile(view, tools, new FileNameExtensionFilter("JSON (*.jsn)", "jsn"));
            if (f != null) {
                // The file is created or overwritten and written as UTF-8; the writer is closed by
                // try-with-resources before any I/O error is reported.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(f), CHARSET_NAME)) {
                    GSON_WRITER.toJson(objectsModel.getObject(), writer);
                    JOptionPane.showMessageDialog(view, "Export successful");
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(view, "File couldn't be created due to: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Presenter model for the SQL editor. Properties with "current.*" paths follow the selected
     * tool's fields, and the bound list property links the holder's "objects" list to that current
     * element and the listed properties.
     */
    static class SQLToolModel extends AModel<SQLToolHolder> {
        final IProperty<String> title = this.getProperty("current.title"),
                command = this.getProperty("current.command"),
                binding = this.getProperty("current.binding");
        final IProperty<Boolean> textmode = this.getProperty("current.textmode"),
                showInMenu = this.getProperty("current.showInMenu");
        /**
         * List-valued property for the selected tool's SQLObjectType values, fed by the types
         * list's selection binding.
         */
        final IListProperty<SQLObjectType> types = this.getListProperty("current.types");
        final BoundedListProperty objects = this.getBoundListProperty("objects", "current", this.title, this.command, this.textmode, this.types, this.binding, this.showInMenu);
        /**
         * List model over the bound objects; it holds the selection and the add, remove and move
         * operations used by the buttons.
         */
        final APropertyListModel<SQLTool> objectsModel = new APropertyListModel<>(this.objects);
    }

    /**
     * Presenter model for the external tool editor, built like the SQL one but with arguments and
     * multicommand instead of textmode, types and showInMenu.
     */
    static class ExternalToolModel extends AModel<ExternalToolHolder> {
        final IProperty<String> title = this.getProperty("current.title"),
                command = this.getProperty("current.command"),
                arguments = this.getProperty("current.arguments"),
                binding = this.getProperty("current.binding");
        final IProperty<Boolean> multicommand = this.getProperty("current.multicommand");
        /**
         * Binds the five current-tool properties to the holder's "objects" list through "current".
         */
        final BoundedListProperty objects = this.getBoundListProperty("objects", "current", this.title, this.command, this.arguments, this.multicommand, this.binding);
        final APropertyListModel<ExternalTool> objectsModel = new APropertyListModel<>(this.objects);
    }

    /**
     * Concrete holder type for the SQL editor's presenter and model; the list itself comes from
     * ListModelClass.
     */
    static class SQLToolHolder extends ListModelClass<SQLTool> {
    }

    /**
     * Concrete holder type for the external tool editor's presenter and model.
     */
    static class ExternalToolHolder extends ListModelClass<ExternalTool> {
    }
}
