/*
 * Wires the search features into Guice: configure adds the go-to-line, find, replace and find-next
 * actions to the set of FileRunnerAction bindings. createFindDialog builds the one find/replace
 * dialog pair that all of them receive. The two dialogs share a search listener and a search
 * context, so text and options typed in one show up in the other.
 */
package com.torvirix.filerunner.view.search;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.view.DefaultSearchListener;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.IStatusUpdater;
import com.siggemannen.core.Tuple;

import javax.swing.JFrame;

import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.ui.rtextarea.SearchContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchModule extends AbstractModule {

    /**
     * Passed to the search listener, and used by the search actions to remove status messages that
     * carry this tag.
     */
    public static final String MESSAGE_TAG = "searches";
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchModule.class);

    @Override
    protected void configure() {
        LOGGER.info("start bind");
        // A set binding, so other modules can add their own actions to the same injected
        // Set<FileRunnerAction>.
        final Multibinder<FileRunnerAction> menuActions = Multibinder.newSetBinder(binder(), FileRunnerAction.class);

        menuActions.addBinding().to(GoToLineAction.class);
        menuActions.addBinding().to(ShowFindDialogAction.class);
        menuActions.addBinding().to(ShowReplaceDialogAction.class);
        menuActions.addBinding().to(FindNextAction.class);
        LOGGER.info("finish bind");
    }

    @Provides
    @Singleton
    Tuple<FindDialog, ReplaceDialog> createFindDialog(@Named("mainFrame") final JFrame mainFrame,
                                                      final IEditorManager manager,
                                                      final IStatusUpdater updater) {
        final DefaultSearchListener searchListener = new DefaultSearchListener(manager, updater, MESSAGE_TAG);
        final FindDialog findDialog = new FindDialog(mainFrame, searchListener);
        final SearchContext context = findDialog.getSearchContext();
        final ReplaceDialog replaceDialog = new ReplaceDialog(mainFrame, searchListener);
        // Giving the replace dialog the find dialog's context makes both dialogs edit one
        // SearchContext object.
        replaceDialog.setSearchContext(context);
        return Tuple.of(findDialog, replaceDialog);
    }
}
