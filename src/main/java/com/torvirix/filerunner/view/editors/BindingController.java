/*
 * Edits key bindings for the injected set of actions in a dialog and saves them to the config.
 * present builds one CommandBinding row per action, sorted by id, taking the saved binding from
 * the config or else the action's default keystroke, and feeds the rows to a presenter that binds
 * a filterable list and a binding field. Key presses in that field write a keystroke string into
 * the current row, a listener reports a binding that another command already uses, and Save writes
 * copies of all rows back to the config. Closing the window after at least one save rebuilds the
 * menu.
 */
package com.torvirix.filerunner.view.editors;

import com.google.common.base.Objects;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.CommandBinding;
import com.torvirix.filerunner.core.DocumentListenerAdapter;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.core.RowFilterExtension;
import com.torvirix.filerunner.view.menu.IMenuRebuilder;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.APropertyListModel;
import com.siggemannen.binding.IProperty;
import com.siggemannen.binding.ListModelClass;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.sort.ListSortController;

@Singleton
public class BindingController {
    
    @Inject
    public BindingController(
                             final Set<FileRunnerAction> actions,
                             final IMenuRebuilder builder,
                             @Named("mainFrame") final JFrame mainFrame) {
        this.actions = actions;
        this.builder = builder;
        this.mainFrame = mainFrame;
    }
    
    private final Set<FileRunnerAction> actions;
    private final IMenuRebuilder builder;
    private final JFrame mainFrame;
    
    
    @SuppressWarnings("serial")
    static class BindingHolder extends ListModelClass<CommandBinding> { }
    
    @SuppressWarnings("serial")
    static class BindingModel extends AModel<BindingHolder> {
        /**
         * Both read from the current row; setting binding writes into that row.
         */
        final IProperty<String> binding = this.getProperty("current.binding");
        final IProperty<String> id = this.getProperty("current.commandId");
        final BoundedListProperty objects = this.getBoundListProperty("objects", "current", binding);
        final APropertyListModel<CommandBinding> objectsModel = new APropertyListModel<>(objects);
        /**
         * Display form of the current binding via formatKey, or "" when there is no current row or
         * its binding is empty.
         */
        final IProperty<String> bindingFriendlyValue = this.getProperty(property -> {
            if (property.getCurrent() != null && StringUtils.isNotEmpty(property.getCurrent().getBinding())) {
                return formatKey(property.getCurrent().getBinding());
            }
            return "";
        });
    }
    
    public void present() {
        BindingView bindingView = new BindingView();

        BindingHolder holder = new BindingHolder();
        final BindingModel bindingModel = new BindingModel();

        Config config = ConfigHandler.getConfig();
        // Collectors.toMap throws IllegalStateException if the config holds two bindings with the
        // same command id.
        Map<String, CommandBinding> definedBindings = config.getBindings().stream().collect(Collectors.toMap(CommandBinding::getCommandId, command -> command));

        final List<CommandBinding> bindings = new ArrayList<>();
        final List<FileRunnerAction> sortedActions = new ArrayList<>(actions);
        // Sorting by id gives the list a fixed order between openings.
        sortedActions.sort(Comparator.comparing(FileRunnerAction::id));
        for (FileRunnerAction action : sortedActions) {
            
            CommandBinding binding = new CommandBinding();
            binding.setCommandId(action.id());
            
            CommandBinding defined = definedBindings.get(action.id());
            // A saved entry wins even when its binding is null; otherwise a default keystroke such
            // as Ctrl+S becomes "ctrl pressed S".
            binding.setBinding(defined != null ? defined.getBinding() : getKeyBindingStringFromKeyStroke(action.getDefaultKeyStroke()));
            bindings.add(binding);
        }

        holder.setObjects(bindings);

        // Set by Save and read when the window closes.
        AtomicBoolean rebuild = new AtomicBoolean(false);

        final APresenter<BindingHolder, BindingModel, BindingView> presenter = new APresenter<BindingHolder, BindingModel, BindingView>(bindingModel, bindingView) {

            @Override
            protected void initBindings() {
                bind(view.bindingField).to(bindingModel.bindingFriendlyValue);

                bind(view.commandList).to(bindingModel.objectsModel);

                // Created per present call and captured by the search listener below.
                RowFilterExtension<CommandBinding> re = new RowFilterExtension<>();

                view.commandList.setSortable(true);
                view.commandList.setRowFilter(re);

                view.bindingField.setHint("Press a key combo to generate a binding");

                // Clearing stores an empty string, not null.
                view.clearBindingButton.addActionListener(event -> model.binding.setValue(""));
                
                view.searchField.setHint("Search for commands");
                view.searchField.getDocument().addDocumentListener(new DocumentListenerAdapter(() -> {
                    String filterText = view.searchField.getText();
                    // Only the command id is tested against the regex, which is rebuilt for every
                    // item.
                    re.filterOut(model.objectsModel.getObject().stream().filter(v -> v == null || (filterText.length() == 0 || v.getCommandId().matches(FilterHelper.getRegexFromString2(filterText)))), null);
                    
                    view.commandList.setRowFilter(re);
                    
                    if (view.commandList.getSelectedValue() == null && view.commandList.getRowSorter().getViewRowCount() > 0) {
                        view.commandList.setSelectedIndex(0);
                    }
                    
                    view.commandList.ensureIndexIsVisible(view.commandList.getSelectedIndex());
                    
                }));
                
                view.bindingField.addKeyListener(new KeyListener() {

                    @Override
                    public void keyTyped(KeyEvent e) {
                        e.consume();
                    }

                    @Override
                    public void keyPressed(KeyEvent e) {
                        // Keys pressed without a modifier, such as F5 alone, record nothing; only
                        // Delete or Backspace without modifiers clear the binding. Ctrl+K gives
                        // "ctrl pressed K".
                        KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);
                        // ignore "modifier only" events
                        if (e.getModifiersEx() != 0 && e.getKeyCode() != 18 && e.getKeyCode() != 16
                            && e.getKeyCode() != 17 && e.getKeyCode() != 157) {
                            model.binding.setValue(ks.toString());
                        } else if (ks.equals(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)) ||
                                   ks.equals(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0))) {
                            model.binding.setValue("");
                        }
                        
                        // Every key event is consumed so the field's text changes only through the
                        // bound property.
                        e.consume();
                    }

                    @Override
                    public void keyReleased(KeyEvent e) {
                        e.consume();
                    }
                });

                view.closeButton.addActionListener(event -> {
                    bindingView.close();
                });

                view.revertButton.addActionListener(event -> {
                    // Restores the last saved binding, or null when none is saved; it does not
                    // fall back to the action's default keystroke.
                    CommandBinding defined = definedBindings.get(model.id.getValue());
                    model.binding.setValue(defined != null ? defined.getBinding() : null);
                });
                view.saveButton.addActionListener(event -> {
                    rebuild.set(true);
                    saveSettings();
                });
            }

            // Writes copies so the config does not hold the live row objects, and refills
            // definedBindings so Revert then uses the values just saved.
            private void saveSettings() {
                List<CommandBinding> saved = new ArrayList<>();
                definedBindings.clear();
                for (CommandBinding row : holder.getObjects()) {
                    CommandBinding copy = new CommandBinding();
                    copy.setCommandId(row.getCommandId());
                    copy.setBinding(row.getBinding());
                    saved.add(copy);
                    definedBindings.put(copy.getCommandId(), copy);
                }
                config.setBindings(saved);
                ConfigHandler.saveInBackground();
            }

            @Override
            protected void afterObjectSet() {
            	@SuppressWarnings({ "unchecked", "rawtypes" })
                ListSortController<APropertyListModel<CommandBinding>> sorter = new ListSortController(model.objectsModel);

                view.commandList.setCellRenderer(new BindingCellRenderer());

                view.commandList.setRowSorter(sorter);
                
                // Selects the first row so the binding field shows a value from the start.
                if (bindingModel.objectsModel.getSize() > 0) {
                    bindingModel.objectsModel.setSelectedItem(bindingModel.objectsModel.getElementAt(0));
                }
            }

        };
        

        // On each binding change, skips the current command's own row and rows with a null id or
        // binding, reports the first other row whose raw string, such as "ctrl pressed S", is
        // equal, and repaints so the list shows the new value.
        bindingModel.binding.addListener(() -> {
            
            bindingView.statusLabel.setText("");
            
            String val = bindingModel.binding.getValue();
            if (StringUtils.isNotEmpty(val)) {
                List<CommandBinding> list = holder.getObjects();
                for (CommandBinding existing : list) {
                    
                    if (Objects.equal(existing.getCommandId(), bindingModel.id.getValue())) {
                        continue;
                    }
                    
                    if (existing.getCommandId() == null || existing.getBinding() == null) {
                        continue;
                    }
                    
                    if (existing.getBinding().equals(val)) {
                        bindingView.statusLabel.setText("Duplicate binding with \"" + existing.getCommandId() + "\"");
                        break;
                    }
                }
            }
            
            bindingView.commandList.repaint();
        });

        presenter.setObject(holder);
        
        // The menu is rebuilt only if Save was pressed at least once while the window was open.
        bindingView.present(new WindowAdapter(){
            @Override
            public void windowClosed(WindowEvent e) {
                if (rebuild.get()) {
                    builder.rebuild();
                }
            }
            
        }, mainFrame);
    }
    
    class BindingCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
            
            // Assumes every list value is a CommandBinding; the text shown is the command id
            // followed by the formatted binding.
            CommandBinding cb = (CommandBinding) value;
            String val = cb.getCommandId() + " binding: " + formatKey(StringUtils.isBlank(cb.getBinding(), "<none>"));

            return super.getListCellRendererComponent(list, val, index, isSelected, cellHasFocus);
        }
    }
    
    /**
     * "pressed " is removed first, so "ctrl shift pressed S" becomes "ctrl shift S" and then
     * "Ctrl-Shift-S".
     */
    private static String formatKey(String key) {
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        return key
                   .replace("pressed ", "")
                   .replace("ctrl ", "Ctrl-")
                   .replace("alt ", "Alt-")
                   .replace("meta ", "Meta-")
                   .replace("shift ", "Shift-");
    }

    /**
     * A null keystroke gives null instead of throwing.
     */
    private String getKeyBindingStringFromKeyStroke(KeyStroke ks) {
        return ks == null ? null : ks.toString();
    }
}
