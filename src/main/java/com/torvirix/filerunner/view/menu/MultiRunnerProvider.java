/*
 * Supplies MultipleUIBackgroundRunner instances tied to the injected main frame; MenuModule binds
 * it under the MULTIRUNNER name.
 */
package com.torvirix.filerunner.view.menu;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.siggemannen.view.multiple.MultipleUIBackgroundRunner;

import javax.swing.JFrame;

@Singleton
public class MultiRunnerProvider implements Provider<MultipleUIBackgroundRunner> {
    public static final String MULTIRUNNER = "MULTIRUNNER";
    private final JFrame mainFrame;

    @Inject
    MultiRunnerProvider(@Named("mainFrame") JFrame mainFrame) {
        this.mainFrame = mainFrame;
    }

    /**
     * The provider is a singleton, yet each call constructs a new runner sharing the same frame.
     */
    @Override
    public MultipleUIBackgroundRunner get() {
        return new MultipleUIBackgroundRunner(mainFrame);
    }
}
