/*
 * Connects the editor's SQL validation, which may finish on another thread, to RSyntaxTextArea's
 * parser mechanism. The constructor registers the instance with the text area, which then calls
 * parse. parse asks the IEditor for an IParseResult and either turns errors that are ready now
 * into notices or hands over a callback. The callback stores its notices in the volatile result
 * field and queues forceReparsing, so a later parse call returns the stored result.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.filerunner.sql.edit.IEditor;
import com.torvirix.filerunner.sql.edit.IParseResult;
import com.torvirix.filerunner.sql.edit.ParseError;
import com.siggemannen.functional.throwing.ThrowingConsumer;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.ExtendedHyperlinkListener;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;
import org.fife.ui.rsyntaxtextarea.parser.Parser;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Basically this is a Parser that can be validated in another thread.
 * 
 */
public class ThreadedValidator implements Parser
{

    private final RSyntaxTextArea textArea;
    /**
     * Last converted result, written by parse or by the callback; volatile so the event thread
     * sees a write made on another thread.
     */
    private volatile ParseResult result;
    private final static Logger LOGGER = LoggerFactory.getLogger(ThreadedValidator.class);
    private final IEditor editor;

    public ThreadedValidator(RSyntaxTextArea textArea, IEditor editor)
    {
        this.textArea = textArea;
        this.editor = editor;
        textArea.addParser(this);
    }

    /**
     * No hyperlink listener or image base is offered; both getters return null.
     */
    @Override
    public ExtendedHyperlinkListener getHyperlinkListener()
    {
        return null;
    }

    @Override
    public URL getImageBase()
    {
        return null;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    /**
     * An empty document yields an empty result without asking the editor, and leaves the stored
     * result untouched. A null IParseResult falls back to the stored result, or to an empty one if
     * nothing is stored yet.
     */
    @Override
    public ParseResult parse(RSyntaxDocument doc, String style)
    {
        DefaultParseResult pr = new DefaultParseResult(this);
        if (doc.getLength() == 0)
        {
            return pr;
        }
        IParseResult res = editor.parse(textArea);
        if (res == null)
        {
            return result == null ? pr : result;
        }
        // Runs when errors arrive later, possibly off the event thread.
        ThrowingConsumer<List<ParseError>> futureResult = (parseErrors) -> {
            DefaultParseResult results = createResults(parseErrors);
            setResults(results);
        };
        Optional<List<ParseError>> parseErrors = res.getParseResult(futureResult);
        if (parseErrors.isPresent())
        {
            DefaultParseResult results = createResults(parseErrors.get());
            result = results;
        }
        return result == null ? pr : result;
    }

    /**
     * Drops duplicate errors through a LinkedHashSet, keeping first-seen order; ParseError
     * equality compares start, end and message, so two errors with equal offsets and text on
     * different lines give one notice.
     */
    private DefaultParseResult createResults(List<ParseError> parseErrors)
    {
        Set<ParseError> copy = new LinkedHashSet<>();
        for (int i = 0; i < parseErrors.size(); i++)
        {
            copy.add(parseErrors.get(i));
        }
        DefaultParseResult pr = new DefaultParseResult(this);
        for (ParseError errors : copy)
        {
            // Null entries are logged along with the whole list and then skipped.
            if (errors == null)
            {
                LOGGER.error(new StringBuilder("Null for some reason:").append(parseErrors).toString());
                continue;
            }
            // The line stays 1-based, as the ErrorStrip reads it. The end is inclusive, so
            // start 4 and end 9 give length 6.
            DefaultParserNotice notice = new DefaultParserNotice(this, errors.getMessage(), errors.getLine(),
                    errors.getStart(), errors.getEnd() - errors.getStart() + 1);
            // Non-warnings keep DefaultParserNotice's default level.
            if (errors.isWarning())
            {
                notice.setLevel(ParserNotice.Level.WARNING);
            }
            pr.addNotice(notice);
        }
        return pr;
    }

    private void setResults(ParseResult result)
    {
        // The field is written first so the reparse this triggers finds the new result;
        // forceReparsing touches the Swing component, so it is queued on the event thread.
        this.result = result;
        SwingUtilities.invokeLater(() -> textArea.forceReparsing(this));
    }

}
