/*
 * Provides code folds for T-SQL text areas by reusing the editor's parse results, called through
 * RSyntaxTextArea's fold manager. For each text area, a weak map keeps a FutureFold2 that caches
 * the last folds and a finished flag. When a parse delivers folds, now or later through the
 * callback given to the parse result, mutateFold stores them and schedules a fold reparse on the
 * Swing event thread. The next getFolds call then returns the cached list. A document edit clears
 * the flag so the following call parses again, and close removes the entry and its document
 * listener.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.sql.edit.IEditor;
import com.torvirix.filerunner.sql.edit.IParseResult;
import com.torvirix.filerunner.view.IEditorResource;
import com.siggemannen.binding.ADocumentAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.folding.Fold;
import org.fife.ui.rsyntaxtextarea.folding.FoldParser;

@Singleton
public class TSQLFoldParser implements FoldParser, IEditorResource {
    
    /**
     * Weak keys keep the map itself from holding text areas alive.
     */
    private final WeakHashMap<RSyntaxTextArea, FutureFold2> JOB_MAP = new WeakHashMap<>();

    private IEditor parser;

    @Inject
    public TSQLFoldParser() {
    }

    @Inject
    public void setEditor(IEditor parser) {
        this.parser = parser;
    }

    
    @Override
    public List<Fold> getFolds(RSyntaxTextArea textArea) {
        // Documents with two or fewer lines get no folds and no cache entry.
        if (textArea.getDocument().getDefaultRootElement().getElementCount() <= 2) {
            return Collections.EMPTY_LIST;
        }

        FutureFold2 fold = JOB_MAP.computeIfAbsent(textArea, f -> new FutureFold2(textArea));
        // Folds already delivered and not invalidated by an edit are returned without parsing.
        if (fold.finished) {
            return returnFolds(fold);
        }

        IParseResult res = parser.parse(textArea);
        if (res == null) {
            fold.finished = false;
            return Collections.EMPTY_LIST;
        }

        // When folds are not available yet, the previous list (or an empty one) is returned so the
        // existing folds stay. Any later delivery runs through mutateFold.
        Optional<List<Fold>> optFold = res.getFolds(folds -> mutateFold(fold, folds, textArea));
        if (optFold.isPresent()) {
            mutateFold(fold, optFold.get(), textArea);
            return returnFolds(fold);
        } else {
            if (fold.prevFolds != null) {
                return fold.prevFolds;
            }
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Prefers the newest folds and remembers them as prevFolds. If no new folds are stored, it
     * falls back to the previous ones.
     */
    private List<Fold> returnFolds(FutureFold2 fold) {
        if (fold.prevFolds != null) {
            if (fold.folds == null) {
                return fold.prevFolds;
            }
            fold.prevFolds = fold.folds;
            return fold.folds;
        }
        fold.prevFolds = fold.folds;
        return fold.folds;
    }

    private void mutateFold(FutureFold2 ff, List<Fold> f, RSyntaxTextArea textArea) {
        ff.finished = true;
        ff.folds = f;
        // Posting reparse with invokeLater runs it on the event thread after this call returns.
        // The reparse asks getFolds again and finds finished set.
        SwingUtilities.invokeLater(textArea.getFoldManager()::reparse);
    }

    @Override
    public void close(RSyntaxTextArea textArea) {
        FutureFold2 x = JOB_MAP.remove(textArea);
        if (x != null) {
            textArea.getDocument().removeDocumentListener(x.da);
        }
    }

    private int foldCount(List<Fold> f) {
        int cnt = 0;
        for (Fold fold : f) {
            cnt += foldCount(fold);
        }
        return cnt;
    }

    private int foldCount(Fold f) {
        int count = 0;
        for (int i=0;i<f.getChildCount();i++) {
            Fold ff = f.getChild(i);
            count += foldCount(ff);
            count += f.getChildCount();
        }
        return count;
    }

    /**
     * Per-text-area cache entry; its constructor registers a document listener whose callback
     * clears finished.
     */
    private class FutureFold2 {
        List<Fold> prevFolds;
        List<Fold> folds;
        boolean finished;
        DocumentListener da = new ADocumentAdapter() {
            @Override
            protected void setValueFromDocument(DocumentEvent e) {
                FutureFold2.this.finished = false;
            }
        };

        FutureFold2(RSyntaxTextArea ra) {
            ra.getDocument().addDocumentListener(da);
        }
    }
}
