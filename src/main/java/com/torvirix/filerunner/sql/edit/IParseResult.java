/*
 * Gives access to a parse tree, code folds and parse errors; each getter takes a consumer and
 * returns an Optional. ThreadedValidator uses a present value at once and relies on the consumer
 * for a result delivered later.
 */
package com.torvirix.filerunner.sql.edit;

import com.torvirix.filerunner.sql.transform.ClauseHolder;
import com.siggemannen.functional.throwing.ThrowingConsumer;

import java.util.List;
import java.util.Optional;

import org.fife.ui.rsyntaxtextarea.folding.Fold;

public interface IParseResult
{

    /**
     * 
     * @return ClauseHolder wrapper for the parse tree
     */
    Optional<ClauseHolder> getParseTree(ThrowingConsumer<ClauseHolder> result);

    Optional<List<Fold>> getFolds(ThrowingConsumer<List<Fold>> result);

    Optional<List<ParseError>> getParseResult(ThrowingConsumer<List<ParseError>> result);

}
