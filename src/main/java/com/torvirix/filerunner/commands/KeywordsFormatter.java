/*
 * Reformats SQL text by upper-casing keywords and putting a tab before and after SELECT, FROM,
 * UPDATE, SET, WHERE, ON and EXEC. transform lexes the text with TSQLLexer and rebuilds it token
 * by token, tracking copiedSoFar, the index of the last character already written. Before a listed
 * keyword, normalizeStart writes the text that precedes it and may re-indent it with tabs; after
 * the keyword, normalizeAfter swaps the blanks that follow for one tab and tells the loop where to
 * resume through a NormalizePair. actionPerformedImpl applies transform to the selection, or to
 * the whole text when nothing is selected, as one atomic edit.
 */
package com.torvirix.filerunner.commands;

import com.torvirix.parsql.sql.transform.ISQLToken;
import com.torvirix.parsql.sql.transform.TSQLLexer;
import com.torvirix.parsql.sql.transform.Token;
import com.torvirix.parsql.sql.transform.TokenType;
import com.torvirix.parsql.sql.transform.TokenUtils;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.UIManager;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RecordableTextAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeywordsFormatter extends RecordableTextAction {
  /**
   * Matched after upper-casing the token's text, so "select" and "Select" are treated like SELECT.
   */
  private static Set<String> KEYWORDS_TO_TAB =
      new HashSet<>(Arrays.asList("SELECT", "FROM", "UPDATE", "SET", "WHERE", "ON", "EXEC"));
  private static final Logger LOGGER = LoggerFactory.getLogger(KeywordsFormatter.class);

  public KeywordsFormatter(String text) {
    super(text);
  }

  public String transform(String text, int tabSize) {
    try {
      List<ISQLToken> tokens = TSQLLexer.parse(text);

      if (tokens.size() > 0) {
        StringBuilder sb = new StringBuilder(text.length());

        // the character index of text where we have gotten to
        int copiedSoFar = -1;

        for (int i = 0; i < tokens.size(); i++) {
          ISQLToken keyword = tokens.get(i);
          String keywordInText = text.substring(keyword.getStart(), keyword.getEnd() + 1);

          if (keyword.getTokenType() == TokenType.KEYWORD
              && KEYWORDS_TO_TAB.contains(keywordInText.toUpperCase())) {
            normalizeStart(text, sb, tokens, i, copiedSoFar, tabSize);
            sb.append(text.substring(keyword.getStart(), keyword.getEnd() + 1).toUpperCase());

            // A listed keyword that is the last token needs no trailing tab.
            if (i + 1 == tokens.size()) {
              break;
            }

            NormalizePair p = normalizeAfter(text, sb, tokens, i);
            // The loop's i++ then moves to the token after the one normalizeAfter reports as
            // consumed.
            copiedSoFar = p.charsCopiedNew;
            i = p.newToken;
          } else {
            // Copies any characters between the last copied index and this token that no token
            // covered, so no text is lost.
            if (keyword.getStart() > copiedSoFar + 1) {
              sb.append(text.substring(copiedSoFar + 1, keyword.getStart()));
            }
            sb.append(
                keyword.getTokenType() == TokenType.KEYWORD ? keywordInText.toUpperCase()
                    : keywordInText);
            copiedSoFar = keyword.getEnd();
          }
        }

        return sb.toString();
      }
    } catch (Exception e) {
      // Any failure while formatting is logged and the unchanged input is returned instead of a
      // partial result.
      LOGGER.error("Error while formatting", e);
    }
    // Also reached when the lexer returns no tokens, so empty input comes back unchanged.
    return text;
  }

  private NormalizePair normalizeAfter(
      String text,
      StringBuilder sb,
      List<ISQLToken> keywords,
      int currentToken) {
    List<ISQLToken> tokens = TokenUtils.getTokensUntilNewLine(text, keywords, currentToken);

    // With nothing up to the line end, only the keyword counts as copied and the loop resumes on
    // the next token.
    if (tokens.isEmpty()) {
      return new NormalizePair(keywords.get(currentToken).getEnd(), currentToken);
    }

    List<ISQLToken> realTokens = TokenUtils.trimLeft(TokenUtils.trimRight(tokens));

    if (realTokens.size() > 0) {
      // One tab replaces whatever leading blanks followed the keyword on this line.
      sb.append("\t");

      ISQLToken zz = realTokens.get(0);

      for (int i = 0; i < tokens.size(); i++) {
        ISQLToken z = keywords.get(currentToken + i + 1);

        // Compared by identity, so a match needs the helper to return the same token instances
        // held in the keyword list.
        if (z == zz) {
          // Marks the characters before the first real token as copied, which drops the leading
          // blanks, and makes the loop continue at that token.
          return new NormalizePair(z.getStart() - 1, currentToken + i);
        }
      }
    }

    // Reached when only blanks remain before the line end: every one of them is skipped and
    // nothing is written for them.
    ISQLToken t = tokens.get(tokens.size() - 1);

    return new NormalizePair(t.getEnd(), currentToken + tokens.size());
  }

  private void normalizeStart(
      String text,
      StringBuilder sb,
      List<ISQLToken> keywords,
      int currentToken,
      int charIndexCopiedSoFar,
      int tabSize) {
    // The first token has nothing before it to copy or indent.
    if (currentToken == 0) {
      return;
    }

    ISQLToken keyword = keywords.get(currentToken);

    int i = currentToken - 1;
    ISQLToken t = keywords.get(i);

    // The preceding token has already been written, so there is nothing to add.
    if (t.getEnd() <= charIndexCopiedSoFar) {
      return;
    }

    // A newline or tab just before the keyword means it begins a line, so the indentation before
    // it is rebuilt.
    if (t.getTokenType() == TokenType.NEWLINE || t.getTokenType() == TokenType.TAB) {
      i--;

      // find the previous new line
      for (; i >= 0; i--) {
        ISQLToken t2 = keywords.get(i);

        // The backward scan stops at a newline, at text already copied, or at a comment, string or
        // quoted identifier that itself spans a line break.
        if (t2.getEnd() <= charIndexCopiedSoFar || t2.getTokenType() == TokenType.NEWLINE
            || (t2
                .in(
                    TokenType.MULTICOMMENT,
                    TokenType.BRACES_IDENTIFIER,
                    TokenType.DOUBLE_QUOTE_IDENTIFIER,
                    TokenType.STRING)
            && TokenUtils.tokenContainsNewLine((t2), text))) {
          break;
        }
      }

      int countWS = 0;
      int countChars = 0;
      ISQLToken ke = null;

      for (int j = keywords.get(i + 1).getStart(); j < keyword.getStart(); j++) {
        ke = keywords.get(j);
        TokenType te = ke.getTokenType();

        switch (te) {
          case WHITESPACE:
            countChars += 1 + ke.getEnd() - ke.getStart();
            countWS += 1 + ke.getEnd() - ke.getStart();
            break;
          case TAB:
            countChars +=
                (countChars % tabSize) + (countChars % tabSize == 0 ? tabSize : 0);
            countWS = 0;
            break;
          default:
            countWS = 0;
            countChars += 1 + ke.getEnd() - ke.getStart();
            break;
        }
      }

      // No trailing spaces were counted, so the text is copied through the last scanned token and
      // one tab is added.
      if (countWS == 0) {
        sb.append(text.substring(charIndexCopiedSoFar + 1, ke.getEnd() + 1)).append("\t");
        return;
      }

      int cntReal = countChars - countWS;
      sb.append(text.substring(charIndexCopiedSoFar + 1, charIndexCopiedSoFar + 1 + cntReal));

      while (cntReal < countChars) {
        int prevCntReal = cntReal;
        cntReal =
            prevCntReal + (prevCntReal % tabSize) + (prevCntReal % tabSize == 0 ? tabSize : 0);
        sb.append("\t");
      }

      return;
    }

    // Otherwise the text up to the end of the preceding token is copied as is.
    sb.append(text.substring(charIndexCopiedSoFar + 1, t.getEnd() + 1));
  }

  public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {
    if (!textArea.isEditable() || !textArea.isEnabled()) {
      UIManager.getLookAndFeel().provideErrorFeedback(textArea);
      return;
    }

    String selection = textArea.getSelectedText();

    // No selection means the whole document is reformatted.
    if (selection == null || selection.length() == 0) {
      // normalize whole text
      textArea.beginAtomicEdit();
      textArea.setText(transform(textArea.getText(), textArea.getTabSize()));
      textArea.endAtomicEdit();
    } else {
      textArea.beginAtomicEdit();
      textArea.replaceSelection(transform(selection, textArea.getTabSize()));
      textArea.endAtomicEdit();
    }
  }

  public String getMacroID() {
    return getName();
  }

  public List<Token> getKeywordsForFixing(List<Token> all) {
    // Returns the tokens in a new list ordered by start offset.
    return all
        .parallelStream()
        .sorted((x, y) -> x.getStart() - y.getStart())
        .collect(Collectors.toList());
  }

  /**
   * Returned by normalizeAfter: charsCopiedNew is the last character index treated as copied, and
   * newToken is the index of the last token consumed.
   */
  static class NormalizePair {
    int charsCopiedNew;
    int newToken;

    NormalizePair(int charsCopiedNew, int newToken) {
      this.charsCopiedNew = charsCopiedNew;
      this.newToken = newToken;
    }
  }
}
