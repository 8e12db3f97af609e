/*
 * Decides whether pasted text or a copied result set should be rewritten, and lets the user pick
 * the rewrite in a modal preview dialog. transform first filters out cases it leaves alone, then
 * asks each registered transformer for a support score and shows one radio button per supported
 * option, preselecting the best one. Selecting a button runs option, which shows a cached preview
 * and stores a supplier for the full output in a per-call TransformState. Changing the text style
 * rescores the transformers against a different separator count. Once the dialog closes,
 * TransformState.getValue gives the original text, null on cancel, or the full transformed output.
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
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.UnionAllWithColumnsTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.ValuesTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.ValuesWithColumnsTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.csv.transformers.WhereTransformer;
import com.siggemannen.binding.Binder;
import com.siggemannen.core.MapBuilder;
import com.siggemannen.core.Tuple;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * These are the major transformations.
 *
 */
@Singleton
public class TextTransformer
{
   /**
    * Keys shared by transformers, the support map and the radio buttons. LEAVE (0) returns the
    * text unchanged and SKIP (-1) marks a cancelled dialog, for which getValue returns null.
    * Neither key has an entry in transformers, so neither is ever scored.
    */
   private static final int VALUES = 1;
   private static final int IN = 2;
   private static final int LEAVE = 0;
   private static final int SKIP = -1;
   private static final int WHERE = 3;
   private static final int COLUMN = 4;
   private static final int CSV = 5;
   private static final int UNION_ALL = 6;
   private static final int UNION_ALL_HEADED = 7;
   private static final int VALUES_COLUMN = 8;
   /**
    * Set through the two activation methods before transform is called. With neither set,
    * transform returns its input; activeViaPaste adds the table checks and preselects Leave.
    */
   private boolean activateViaSpecialPaste;
   private boolean activeViaPaste;
   
   /**
    * Full result set tables by identifier, used to rebuild a SelectedResultSetTable before it is
    * transformed.
    */
   private final Map<String, IResultSetTable> repository;
   private final Map<Integer, ICSVTransformer> transformers = createTransformers();

   private static final ICSVTransformer LEAVE_TRANSFORMER = new LeaveTransformer();
   private final SQLManager manager;
   private final JFrame mainFrame;

   @Inject
   TextTransformer(@Named("model_repository") Map<String, IResultSetTable> repository, SQLManager manager, @Named("mainFrame") JFrame mainFrame)
   {
      this.repository = repository;
      this.manager = manager;
      this.mainFrame = mainFrame;
   }

   private Map<Integer, ICSVTransformer> createTransformers()
   {
      Map<Integer, ICSVTransformer> transformers = new HashMap<>();
      transformers.put(VALUES, new ValuesTransformer());
      transformers.put(IN, new InTransformer());
      transformers.put(WHERE, new WhereTransformer());
      transformers.put(COLUMN, new ColumnWiseTransformer());
      transformers.put(CSV, new CSVTransformer());
      transformers.put(UNION_ALL, new UnionAllTransformer());
      transformers.put(UNION_ALL_HEADED, new UnionAllWithColumnsTransformer());
      transformers.put(VALUES_COLUMN, new ValuesWithColumnsTransformer());
      return transformers;
   }

   public void activateViaSpecialPaste(boolean activate)
   {
      activateViaSpecialPaste = activate;
   }

   public void activateViaPaste(boolean activate)
   {
      activeViaPaste = activate;
   }

   /**
    * Returns the text to paste: the input when nothing applies, null when the user cancels,
    * otherwise the chosen transformation. It blocks until the modal dialog closes.
    */
   public String transform(String text, IResultSetTable resultSetTable)
   {
      if (!activateViaSpecialPaste && !activeViaPaste)
         return text;
      else if (activeViaPaste)
      {
         // For a plain paste, a missing table, a table with at most one row, or a single-column
         // table with two rows is pasted as is.
         if (resultSetTable == null)
            return text;
         else if (resultSetTable.getRowCount() <= 1)
            return text;
         else if (resultSetTable.getColumnCount() == 1 && resultSetTable.getRowCount() == 2)
            return text;
      }

      if (text.length() > 20_000_000)
         return text;

      // matches tests the whole string, so only text made entirely of line breaks is skipped here.
      if (text.matches("[\n\r]+"))
         return text;

      // A SelectedResultSetTable is refilled from the repository model with the same identifier;
      // if none is registered, the text is handled as if no table came with it.
      if (resultSetTable != null && resultSetTable instanceof SelectedResultSetTable)
      {
         IResultSetTable realModel = repository.get(resultSetTable.getIdentifier());
         if (realModel == null)
            resultSetTable = null;
         else
            ((SelectedResultSetTable)resultSetTable).reconstruct(realModel);
      }

      int tabsCnt = 0;
      int pipeCnt = 0;
      int newLinesCnt = 0;
      int spaceCnt = 0;
      // Separator counts are taken only for bare text; with a table they all stay 0.
      if (resultSetTable == null)
      {
         tabsCnt = countAtLeast(text, "\t");
         pipeCnt = countAtLeast(text, "|");
         newLinesCnt = countAtLeast(text, "\n");
         // Counts the pieces between runs of spaces, not the spaces themselves: "a b  c" gives 3.
         spaceCnt = text.split(" +").length;
      }

      Map<Integer, Tuple<ICSVTransformer, Boolean>> supported = new HashMap<>();
      int preferred = 0;
      // Starting at 1 means a transformer needs a score of at least 2 to become preferred, while a
      // score of 1 only makes its option visible. The comparison is strict, so among equal top
      // scores the first one iterated keeps the place. preferred stays 0 when no score exceeds 1.
      int supportLevelMax = 1;

      for (Integer i : transformers.keySet())
      {
         ICSVTransformer transformer = transformers.get(i);

         int supports = transformer.supports(text, Optional.ofNullable(resultSetTable), newLinesCnt, tabsCnt);
         supported.put(i, Tuple.of(transformer, supports > 0));
         if (supports > 0)
         {
            if (supportLevelMax < supports)
            {
               preferred = i;
               supportLevelMax = supports;
            }
         }
      }
      if (supported.size() > 0)
      {
         NewLineReplaceDialog model = new NewLineReplaceDialog();
         List<TextStyle> list = Arrays.asList(TextStyle.values());
         Binder.bindToCombo(model.textStyle, list);
         model.textStyle.setSelectedItem(TextStyle.TAB_SEPARATED);

         model.textStyle.setRenderer(new LabelledCellRenderer());
         TransformState transformState = new TransformState(model, text, resultSetTable, TextStyle.TAB_SEPARATED);

         TextPaneUtil.configureSyntaxTextArea(model.previewTextArea);

         final JMemoryDialog dialog = new JMemoryDialog(null, "Special paste", true, "Special paste");

         // Leave has no transformer and is always offered; it is added only after scoring so it
         // never competes.
         supported.put(0, Tuple.of(LEAVE_TRANSFORMER, true));
         Map<Integer, JRadioButton> radio = new MapBuilder(LEAVE, model.leaveOption).append(VALUES, model.valuesOption).

         append(UNION_ALL, model.unionAllOption).append(UNION_ALL_HEADED, model.headedUnionAll).

         append(IN, model.inOption).append(WHERE, model.whereOption).append(COLUMN, model.columnwiseOption).

         append(CSV, model.csvOption).append(VALUES_COLUMN, model.headerValuesOption).

         build();

         // Copies for the lambda below, which can only capture effectively final locals;
         // resultSetTable and the counts are reassigned above.
         IResultSetTable resultSetTable2 = resultSetTable;
         int tabsCnt2 = tabsCnt;
         int pipeCnt2 = pipeCnt;
         int newLinesCnt2 = newLinesCnt;
         int spaceCnt2 = spaceCnt;

         // Changing the text style re-evaluates which transformations apply
         model.textStyle.addActionListener(event -> {
            transformState.style = (TextStyle)model.textStyle.getSelectedItem();

            Tuple<Integer, ICSVTransformer> selectedOption = getSelectedOption(radio, supported);
            JRadioButton jRadioButton = selectedOption == null ? null : radio.get(selectedOption.first());
            boolean wasVisible = jRadioButton != null && jRadioButton.isVisible();
            int preferred1 = 0;
            int supportLevelMax1 = 1;
            for (Integer i : transformers.keySet())
            {
               ICSVTransformer transformer = transformers.get(i);

               // The separator count matches the chosen style: pipes for PIPE_SEPARATED,
               // space-separated pieces for SPACE_SEPARATED, tabs otherwise. The newline count is
               // always passed.
               int supports = transformer.supports(text, Optional.ofNullable(resultSetTable2), newLinesCnt2, transformState.style == TextStyle.PIPE_SEPARATED ? pipeCnt2 : transformState.style == TextStyle.SPACE_SEPARATED ? spaceCnt2 : tabsCnt2);
               supported.put(i, Tuple.of(transformer, supports > 0));
               // Only transformer keys are visited, so the Leave button stays visible whatever the
               // style.
               radio.get(i).setVisible(supports > 0);
               if (supports > 0)
               {
                  if (supportLevelMax1 < supports)
                  {
                     preferred1 = i;
                     supportLevelMax1 = supports;
                  }
               }
            }
            // If the selected option is hidden, select the best remaining one. A
            // preferred1 of 0 means Leave.
            selectedOption = getSelectedOption(radio, supported);
            // setSelected fires the button's item listener, which renders the preview. A button
            // that stays selected fires nothing, so option is called directly to redo the preview
            // in the new style.
            if (selectedOption == null)
            {
               radio.get(preferred1).setSelected(true);
            }
            else
            {
               option(transformState, selectedOption.first(), selectedOption.second());
            }
         });

         // Listeners must be attached before the initial selection below, because that selection
         // fires option and fills the preview; without it the state would stay LEAVE.
         // supported.get(key) is read when the event fires, not now.
         for (Integer key : radio.keySet())
         {
            JRadioButton option = radio.get(key);
            option.setVisible(supported.get(key).second());
            addListener(option, () -> option(transformState, key, supported.get(key).first()));
         }

         dialog.getRootPane().setDefaultButton(model.goButton);
         dialog.addOKAction(model.goButton);
         // Initial choice: Leave for a plain paste, otherwise the preferred option, otherwise the
         // first supported of WHERE, VALUES and VALUES_COLUMN, otherwise IN. Focus requests are
         // deferred with invokeLater because the dialog is not yet shown.
         if (activeViaPaste)
         {
            SwingUtilities.invokeLater(() -> model.leaveOption.requestFocusInWindow());
            model.leaveOption.setSelected(true);
         }
         else if (preferred > 0)
         {
            JRadioButton jRadioButton = radio.get(preferred);
            SwingUtilities.invokeLater(() -> jRadioButton.requestFocusInWindow());
            jRadioButton.setSelected(true);
         }
         else if (supported.get(WHERE).second())
         {
            SwingUtilities.invokeLater(() -> model.whereOption.requestFocusInWindow());
            model.whereOption.setSelected(true);
         }
         else if (supported.get(VALUES).second())
         {
            SwingUtilities.invokeLater(() -> model.valuesOption.requestFocusInWindow());
            model.valuesOption.setSelected(true);
         }
         else if (supported.get(VALUES_COLUMN).second())
         {
            SwingUtilities.invokeLater(() -> model.headerValuesOption.requestFocusInWindow());
            model.headerValuesOption.setSelected(true);
         }
         else
         {
            model.inOption.setSelected(true);
            SwingUtilities.invokeLater(() -> model.inOption.requestFocusInWindow());
         }
         dialog.getContentPane().add(model);
         if (!dialog.isSizeSetFromSettings())
            dialog.setSize(500, 400);
         dialog.centerOnCorrectScreen(mainFrame);
         dialog.setVisible(true);
         // setVisible returns only when the modal dialog closes. A return status of 0 sets SKIP,
         // so the result is null.
         if (dialog.getReturnStatus() == 0)
         {
            transformState.state = SKIP;
         }

         return transformState.getValue();
      }
      return text;
   }

   /**
    * Returns the key and transformer of the first button that is both selected and visible, or
    * null. A selected but hidden button counts as no selection.
    */
   private Tuple<Integer, ICSVTransformer> getSelectedOption(Map<Integer, JRadioButton> radio, Map<Integer, Tuple<ICSVTransformer, Boolean>> supported)
   {
      for (Entry<Integer, JRadioButton> entry : radio.entrySet())
      {
         if (entry.getValue().isSelected() && entry.getValue().isVisible())
            return Tuple.of(entry.getKey(), supported.get(entry.getKey()).first());
      }
      return null;
   }

   /**
    * Makes state the current choice and shows its preview. Previews are built with the preview
    * flag set and cached per option and style, so switching back reuses them instead of
    * transforming again.
    */
   private void option(TransformState transformState, int state, ICSVTransformer transformer)
   {
      transformState.state = state;
      Map<TextStyle, String> map = transformState.cache.getOrDefault(transformState.state, new HashMap<>());
      String cache = map.get(transformState.style);
      if (cache == null)
      {
         cache = transformer.transform(transformState.toTransform, Optional.ofNullable(transformState.resultSetTableModel), new TransformContext(Optional.ofNullable(manager.getCurrentContext()), transformState.style, true));
         
         map.put(transformState.style, cache);
         transformState.cache.put(transformState.state, map);
      }
      
      // The full output uses preview false and is computed only when getValue calls the supplier,
      // reading the style and database context at that moment.
      transformState.fullValue = () -> transformer.transform(transformState.toTransform, Optional.ofNullable(transformState.resultSetTableModel), new TransformContext(Optional.ofNullable(manager.getCurrentContext()), transformState.style, false));

      // The caret goes back to the start so the preview shows its first lines.
      transformState.model.previewTextArea.setText(cache);
      transformState.model.previewTextArea.setCaretPosition(0);
   }

   /**
    * Mutable state of one transform call, written by the dialog listeners and read once after the
    * dialog closes.
    */
   private static class TransformState
   {
      int state = LEAVE;
      final NewLineReplaceDialog model;
      final String toTransform;
      /**
       * Preview results keyed first by option, then by text style.
       */
      Map<Integer, Map<TextStyle, String>> cache = new HashMap<>();
      private final IResultSetTable resultSetTableModel;
      private Supplier<String> fullValue = null;
      private TextStyle style;

      TransformState(NewLineReplaceDialog model, String originalString, IResultSetTable resultSetTableModel, TextStyle style)
      {
         this.model = model;
         this.toTransform = originalString;
         this.resultSetTableModel = resultSetTableModel;
         this.style = style;
      }

      /**
       * Any other state returns the full transformation, or the cached preview if the supplier was
       * never set.
       */
      String getValue()
      {
         if (state == LEAVE)
            return toTransform;
         else if (state == SKIP)
            return null;
         else
         {
            if (fullValue != null)
               return fullValue.get();
            return cache.get(state).get(style);
         }
      }
   }

   /**
    * Runs action only on selection, so the item event from the button being deselected is ignored.
    */
   private void addListener(AbstractButton button, Runnable action)
   {
      button.addItemListener(new ItemListener()
      {

         @Override
         public void itemStateChanged(ItemEvent event)
         {
            if (event.getStateChange() == ItemEvent.SELECTED)
            {
               action.run();
            }
         }
      });
   }

   /**
    * Counts non-overlapping occurrences by moving past each match: "a||b" with "|" gives 2, and
    * "aaa" with "aa" gives 1.
    */
   private int countAtLeast(String string, String pipe)
   {
      int lastIndex = 0;
      int count = 0;
      while (lastIndex != -1)
      {
         lastIndex = string.indexOf(pipe, lastIndex);
         if (lastIndex != -1)
         {
            count++;
            lastIndex += pipe.length();
         }
      }
      return count;
   }

}
