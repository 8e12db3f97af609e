/*
 * Lets pasted text be rewritten by one of several registered transformers, chosen in a dialog.
 * transform first decides whether to step in at all. It then asks each transformer how strongly it
 * supports the text, shows one radio button for each supported option plus a Leave option, and
 * previews the selected option's output. It returns the original text, the full output of the
 * chosen transformer, or null when the dialog is cancelled. A TransformState shared by the
 * listeners holds the chosen key, the text style, a preview cache and a deferred full result.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.view.JMemoryDialog;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.SelectedResultSetTable;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.CSVTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.ColumnWiseTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.InTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.LeaveTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.UnionAllTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.ValuesTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.ValuesWithColumnsTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.WhereTransformer;
import com.siggemannen.binding.Binder;
import com.siggemannen.core.MapBuilder;
import com.siggemannen.core.Tuple;

import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

@Singleton
public class CsvTextTransformer {
    /**
     * Keys shared by the transformers map and the radio button map. LEAVE and SKIP have no entry
     * in transformers; LEAVE is added to the supported map later, and SKIP only marks a cancelled
     * dialog.
     */
    private static final int VALUES = 1;
    private static final int IN = 2;
    private static final int LEAVE = 0;
    private static final int SKIP = -1;
    private static final int WHERE = 3;
    private static final int COLUMN = 4;
    private static final int CSV = 5;
    private static final int UNION_ALL = 6;
    private static final int VALUES_COLUMN = 7;
    /**
     * Either flag enables transform. activeViaPaste also adds table-size guards and makes Leave
     * the default choice.
     */
    private boolean activateViaSpecialPaste;
    private boolean activeViaPaste;
    private final Map<String, IResultSetTable> repository;
    /**
     * Has no entry for LEAVE, so the support loops never score or hide the Leave button.
     */
    private final Map<Integer, ICSVTransformer> transformers = createTransformers();
    private static final ICSVTransformer LEAVE_TRANSFORMER = new LeaveTransformer();
    private final SQLManager manager;
    private final JFrame mainFrame;

    @Inject
    CsvTextTransformer(@Named("model_repository") Map<String, IResultSetTable> repository,
                       SQLManager manager,
                       @Named("mainFrame") JFrame mainFrame) {
        this.repository = repository;
        this.manager = manager;
        this.mainFrame = mainFrame;
    }

    private Map<Integer, ICSVTransformer> createTransformers() {
        Map<Integer, ICSVTransformer> transformers = new HashMap<>();

        transformers.put(VALUES, new ValuesTransformer());
        transformers.put(IN, new InTransformer());
        transformers.put(WHERE, new WhereTransformer());
        transformers.put(COLUMN, new ColumnWiseTransformer());
        transformers.put(CSV, new CSVTransformer());
        transformers.put(UNION_ALL, new UnionAllTransformer());
        transformers.put(VALUES_COLUMN, new ValuesWithColumnsTransformer());
        return transformers;
    }

    public void activateViaSpecialPaste(boolean activate) {
        this.activateViaSpecialPaste = activate;
    }

    public void activateViaPaste(boolean activate) {
        this.activeViaPaste = activate;
    }

    /**
     * Reads the result right after dialog.setVisible(true), so the user's choice must be final by
     * the time that call returns.
     */
    public String transform(String text, IResultSetTable rstm) {
        if (!activateViaSpecialPaste && !activeViaPaste) {
            return text;
        }
        if (activeViaPaste) {
            if (rstm == null) {
                return text;
            }
            // A plain paste needs at least two table rows. A table with one column and exactly two
            // rows is also passed through unchanged.
            if (rstm.getRowCount() <= 1) {
                return text;
            }
            if (rstm.getColumnCount() == 1 && rstm.getRowCount() == 2) {
                return text;
            }
        }
        // Text longer than 20,000,000 characters is never offered for transformation.
        if (text.length() > 20000000) {
            return text;
        }
        // matches needs the whole string to be line breaks, so "\n\r\n" returns early but an empty
        // string goes on.
        if (text.matches("[\n\r]+")) {
            return text;
        }

        if (rstm != null) {
            if (rstm instanceof SelectedResultSetTable) {
                 // A selection model is rebuilt from the repository model with the same
                 // identifier. If none is found, the text is handled as if no table were given.
                 IResultSetTable realModel = repository.get(rstm.getIdentifier());
                 if (realModel != null) {
                     ((SelectedResultSetTable)rstm).reconstruct(realModel);
                 } else {
                     rstm = null;
                 }
            }
        }

        int tabsCnt = 0;
        int pipeCnt = 0;
        int newLinesCnt = 0;
        int spaceCnt = 0;

        // The separator counts are gathered only without a table; with a table, every transformer
        // receives zero counts.
        if (rstm == null) {
            tabsCnt = countAtLeast(text, "\t");
            pipeCnt = countAtLeast(text, "|");
            newLinesCnt = countAtLeast(text, "\n");
            // This counts the pieces left after splitting on runs of spaces, not the spaces
            // themselves. For example, "a b  c" gives 3 and text without spaces gives 1. A leading
            // space adds an empty first piece, because split drops only trailing empty strings.
            spaceCnt = text.split(" +").length;
        }
        Map<Integer, Tuple<ICSVTransformer, Boolean>> supported = new HashMap<>();
        int preferred = 0;
        // Starting at 1 means a score of 1 marks an option as supported but never as preferred.
        // preferred stays 0 unless some transformer scores 2 or more.
        int supportLevelMax = 1;

        for (Integer key : transformers.keySet()) {
            ICSVTransformer transformer = transformers.get(key);
            // The tab count is passed because the dialog starts with TAB_SEPARATED selected.
            int supports = transformer.supports(text, Optional.ofNullable(rstm), newLinesCnt, tabsCnt);
            supported.put(key, Tuple.of(transformer ,supports > 0));
            if (supports > 0 && supportLevelMax < supports) {
                preferred = key;
                supportLevelMax = supports;
            }
        }

        if ((supported.size() > 0)) {
            NewLineReplaceDialog model = new NewLineReplaceDialog();
            Binder.bindToCombo(model.textStyle, Arrays.asList(TextStyle.values()));
            model.textStyle.setSelectedItem(TextStyle.TAB_SEPARATED);
            model.textStyle.setRenderer(new LabelledCellRenderer());
            final TransformState transformState = new TransformState(model, text, rstm, TextStyle.TAB_SEPARATED);
            TextPaneUtil.configureSyntaxTextArea(model.previewTextArea);
            final JMemoryDialog dialog = new JMemoryDialog(null, "Special paste",true, "Special paste");

            // Leave is always supported, so its button is always visible and getSelectedOption can
            // resolve key 0.
            supported.put(0, Tuple.of(LEAVE_TRANSFORMER, true));
            // Every key in transformers needs a button here, or radio.get(key).setVisible in the
            // style listener throws.
            final Map<Integer, JRadioButton> radio = new MapBuilder<Integer, JRadioButton>(0, model.leaveOption)
                    .append(VALUES, model.valuesOption)
                    .append(UNION_ALL, model.unionAllOption)
                    .append(IN, model.inOption)
                    .append(WHERE, model.whereOption)
                    .append(COLUMN, model.columnwiseOption)
                    .append(CSV, model.csvOption)
                    .append(VALUES_COLUMN, model.headerValuesOption)
                    .build();

            // Effectively final copies, so the lambdas below can capture them.
            final IResultSetTable rstm2 = rstm;
            final int tabsCnt2 = tabsCnt;
            final int pipeCnt2 = pipeCnt;
            final int newLinesCnt2 = newLinesCnt;
            final int spaceCnt3 = spaceCnt;

            // When the style changes, support is rescored with the count that matches the
            // separator: pipes, space-split pieces or tabs. Button visibility is updated to match,
            // and the preview is redone for the new style.
            model.textStyle.addActionListener(action -> {
                transformState.style = (TextStyle) model.textStyle.getSelectedItem();

                Tuple<Integer, ICSVTransformer> selectedOption = getSelectedOption(radio, supported);
                JRadioButton button = selectedOption == null ? null : radio.get(selectedOption.first());
                boolean wasVisible = button != null && button.isVisible();
                int preferred2 = 0;
                int supportLevelMax2 = 1;

                for (Integer key : transformers.keySet()) {
                    ICSVTransformer transformer = transformers.get(key);
                    int supports = transformer.supports(text,
                            Optional.ofNullable(rstm2),
                            newLinesCnt2,
                            transformState.style == TextStyle.PIPE_SEPARATED ? pipeCnt2 : transformState.style == TextStyle.SPACE_SEPARATED ?  spaceCnt3 : tabsCnt2);
                    supported.put(key, Tuple.of(transformer, supports > 0));
                    radio.get(key).setVisible(supports > 0);

                    if (supports > 0 && supportLevelMax2 < supports) {
                        preferred2 = key;
                        supportLevelMax2 = supports;
                    }
                }

                // Only when the previous selection has just been hidden is the new best option
                // selected. If no option scores above 1, preferred2 is 0 and Leave is chosen.
                if (wasVisible && !button.isVisible()) {
                    radio.get(preferred2).setSelected(true);
                }

                // If setSelected above already fired the item listener, this second option call is
                // served from the cache.
                selectedOption = getSelectedOption(radio, supported);
                if (selectedOption != null) {
                    option(transformState, selectedOption.first() , selectedOption.second());
                }
            });

            // Initial visibility comes from the first scoring pass. The listener acts only on
            // SELECTED, so deselecting a button does nothing.
            for (Integer key : radio.keySet()) {
                JRadioButton option = radio.get(key);
                option.setVisible(supported.get(key).second());
                addListener(option, () -> this.option(transformState, key, supported.get(key).first()));
            }
            dialog.getRootPane().setDefaultButton(model.goButton);
            dialog.addOKAction(model.goButton);

            // The listeners are already attached, so each setSelected call runs option, which
            // fills the preview and sets transformState.state. Fallback order: Leave for plain
            // paste, then the best-scored option, then Where, Values, Values with columns, and
            // finally In.
            if (this.activeViaPaste) {
                SwingUtilities.invokeLater(() ->  model.leaveOption.requestFocusInWindow());
                model.leaveOption.setSelected(true);
            } else if (preferred > 0) {
                JRadioButton jRadioButton = radio.get(preferred);
                SwingUtilities.invokeLater(jRadioButton::requestFocusInWindow);
                jRadioButton.setSelected(true);
            } else if (supported.get(WHERE).second()) {
                SwingUtilities.invokeLater(model.whereOption::requestFocusInWindow);
                model.whereOption.setSelected(true);
            } else if (supported.get(VALUES).second()) {
                SwingUtilities.invokeLater(model.valuesOption::requestFocusInWindow);
                model.valuesOption.setSelected(true);
            } else if (supported.get(VALUES_COLUMN).second()) {
                SwingUtilities.invokeLater(model.headerValuesOption::requestFocusInWindow);
                model.headerValuesOption.setSelected(true);
            } else {
                model.inOption.setSelected(true);
                SwingUtilities.invokeLater(model.inOption::requestFocusInWindow);
            }


            dialog.getContentPane().add(model);
            // The 500 by 400 size is applied only when isDefault() returns false.
            if (!dialog.isDefault()) {
                dialog.setSize(500, 400);
            }
            dialog.centerOnCorrectScreen(mainFrame);
            dialog.setVisible(true);

            // The dialog was cancelled, so nothing gets pasted
            if (dialog.getReturnStatus() == 0) {
                transformState.state = SKIP;
            }

            // On cancel this is null because state is SKIP; otherwise getValue builds the final
            // text.
            return transformState.getValue();
        }

        return text;
    }

    /**
     * Returns the first button that is both selected and visible, paired with its key and
     * transformer, or null when the selected button is hidden.
     */
    private Tuple<Integer, ICSVTransformer> getSelectedOption(Map<Integer, JRadioButton> radio, Map<Integer,Tuple<ICSVTransformer, Boolean> > supported) {
        for (Map.Entry<Integer, JRadioButton> entry : radio.entrySet()) {
            if (entry.getValue().isSelected() && entry.getValue().isVisible()) {
                return Tuple.of(entry.getKey(), supported.get(entry.getKey()).first());
            }
        }
        return null;
    }

    /**
     * Sets the chosen key and shows a preview built with the context flag set to true. The preview
     * is cached by key and then by style, so switching back and forth does not call transform
     * again.
     */
    private void option(TransformState transformState, int state, ICSVTransformer transformer) {
        transformState.state = state;
        // getOrDefault hands out a new map that is stored only after it receives a value, so the
        // cache never holds empty maps.
        final Map<TextStyle, String> map = transformState.cache
                .getOrDefault(transformState.state, new HashMap<>());
        String cache = map.get(transformState.style);

        if (cache == null) {
            cache = transformer.transform(transformState.toTransform, Optional.ofNullable(transformState.resultSetTableModel),
                    new TransformContext(Optional.ofNullable(manager.getCurrentContext()), transformState.style, true));
            map.put(transformState.style, cache);
            transformState.cache.put(transformState.state, map);
        }

        // The full result, with the flag set to false, is deferred and built only when getValue
        // runs. Each call replaces it, and style is read when the supplier runs, so the last
        // option and style win.
        transformState.fullValue = () -> transformer.transform(transformState.toTransform, Optional.ofNullable(transformState.resultSetTableModel),
                new TransformContext(Optional.ofNullable(manager.getCurrentContext()), transformState.style, false));
        transformState.model.previewTextArea.setText(cache);
        // Moves the caret to the start so the preview is shown from its top.
        transformState.model.previewTextArea.setCaretPosition(0);
    }

    /**
     * Runs the action only when the button becomes selected, not when it is deselected.
     */
    private void addListener(AbstractButton button, Runnable runnable) {
        button.addItemListener(itemEvent -> {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                runnable.run();
            }
        });
    }

    /**
     * Mutable state shared by the dialog listeners and read once the dialog closes.
     */
    private static class TransformState {
        int state = LEAVE;

        final NewLineReplaceDialog model;
        final String toTransform;
        /**
         * Preview text keyed first by option key and then by text style.
         */
        Map<Integer, Map<TextStyle, String>> cache = new HashMap<>();
        private final IResultSetTable resultSetTableModel;
        private Supplier<String> fullValue = null;
        private TextStyle style;

        TransformState(NewLineReplaceDialog model, String originalString, IResultSetTable resultSetTableModel, TextStyle style) {
            this.model = model;
            this.toTransform = originalString;
            this.resultSetTableModel = resultSetTableModel;
            this.style = style;
        }

        /**
         * LEAVE returns the original text and SKIP returns null, even if a supplier is set.
         * Otherwise the full result is built. The cache lookup is reached only if option never
         * ran.
         */
        String getValue() {
            if (state == LEAVE) {
                return toTransform;
            }

            if (state == SKIP) {
                return null;
            }

            if (fullValue != null) {
                return fullValue.get();
            }

            return cache.get(state).get(style);
        }
    }

    /**
     * Counts matches that do not overlap, by moving past each match by the length of the search
     * string. For example, "a\t\tb" with "\t" gives 2.
     */
    private int countAtLeast(String string, String toFind) {
        int lastIndex = 0;
        int count = 0;

          while (lastIndex != -1) {

              lastIndex = string.indexOf(toFind,lastIndex);

              if (lastIndex != -1) {
                  count ++;
                  lastIndex += toFind.length();
              }
          }
        return count;
    }
}
