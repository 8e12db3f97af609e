/*
 * Editor action that rewrites text through an ordered list of regular expression replacements. The
 * constructor splits its varargs into pattern and replacement lists at matching positions;
 * transform runs them in order, each one on the output of the previous one, and caches compiled
 * patterns by their source string. actionPerformedImpl applies transform to the selection, or to
 * the caret's current line when nothing is selected, inside one atomic edit.
 */
package com.torvirix.filerunner.commands;

import com.torvirix.filerunner.core.ITextTransformer;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RecordableTextAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegexTextTransformer extends RecordableTextAction implements ITextTransformer {
  /**
   * Index i of this list pairs with index i of replaces.
   */
  protected List<String> patterns = new ArrayList<>();
  protected List<String> replaces = new ArrayList<>();

  /**
   * Instance cache keyed by pattern text, so each pattern is compiled only on its first use.
   */
  private final Map<String, Pattern> compiled = new HashMap<>();
  private static final Logger LOGGER = LoggerFactory.getLogger(RegexTextTransformer.class);

  public RegexTextTransformer(String actionName, String... regexPairs) {
    super(actionName);

    // Arguments are read as pattern, replacement, pattern, replacement; for example ("a+", "b",
    // "\\s+", " ") gives two rules, while three strings are rejected.
    if (regexPairs == null || regexPairs.length % 2 == 1) {
      throw new IllegalArgumentException("regexPairs cannot be null or odd numbered");
    }

    for (int i = 0; i < regexPairs.length; i += 2) {
      patterns.add(regexPairs[i]);
      replaces.add(regexPairs[i + 1]);
    }
  }

  @Override
  public String transform(String text) {
    // Null or empty text, or no rules, comes back as given.
    if (text == null || text.length() == 0 || patterns.size() == 0) {
      return text;
    }

    for (int i = 0; i < patterns.size(); i++) {
      String patt = patterns.get(i);
      Pattern p = compiled.computeIfAbsent(patt, l -> Pattern.compile(patt));

      Matcher m = p.matcher(text);
      // Uses Matcher.replaceAll, so $1-style group references in a replacement are expanded and a
      // literal $ or backslash in it must be escaped.
      text = m.replaceAll(replaces.get(i));
    }

    return text;
  }

  public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {
    if (!textArea.isEditable() || !textArea.isEnabled()) {
      UIManager.getLookAndFeel().provideErrorFeedback(textArea);
      return;
    }

    boolean changingSelection = true;
    String selection = textArea.getSelectedText();
    // getSelectedText gives null when nothing is selected, so the current line is used instead.
    if (selection == null) {
      try {
        TextPaneUtil.TextLineStartEnd startEnd = TextPaneUtil.getStartEndNewline(textArea);
        selection =
            textArea.getDocument().getText(startEnd.getStart(), startEnd.getEnd() - startEnd.getStart());
        // Marks that the result must replace the line instead of the selection.
        changingSelection = false;
      } catch (Exception ee) {
        LOGGER.error("Failed to get selected text", ee);
        // If the line cannot be read, the document is left untouched.
        return;
      }
    }

    if (selection != null) {
      // Wrapping the replacement makes it a single undoable edit.
      textArea.beginAtomicEdit();
      if (changingSelection) {
        textArea.replaceSelection(transform(selection));
      } else {
        TextPaneUtil.replaceCurrentLine(textArea, transform(selection));
      }
      textArea.endAtomicEdit();
    }
  }

  public String getMacroID() {
    return getName();
  }
}
