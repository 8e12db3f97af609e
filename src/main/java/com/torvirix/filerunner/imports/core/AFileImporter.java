/*
 * Runs an import function on a background runner behind a cancellable progress dialog, passing it
 * the progress handle and sending its ImportResult to the context's result callback.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.filerunner.core.ValueHolder;
import com.torvirix.filerunner.view.core.DialogView;
import com.siggemannen.view.IStatusProgress;
import com.siggemannen.view.UIBackgroundRunner;
import com.siggemannen.view.UIOptionBuilderSupplier;
import com.siggemannen.view.UIOptionSupplier;

import java.util.function.Function;

public class AFileImporter {

    public void runImport(ExecutionContext<ImportResult> exec,
                          Function<IStatusProgress, ImportResult> executeImport) {

        // Forwards the progress handle to the optional listener once it is set
        ValueHolder<IStatusProgress> ps
                = new ValueHolder<IStatusProgress>() {
            // The dialog fills this holder with its progress handle; overriding setValue also
            // hands that handle to the context's optional listener so outside code can follow the
            // same progress.
            @Override
            public void setValue(IStatusProgress value) {
                super.setValue(value);
                exec.getStatusProgressListener().ifPresent(e -> e.accept(value));
            }
        };

        UIOptionSupplier<ImportResult> ui = new UIOptionBuilderSupplier<>(() -> {
            // The holder is read inside the task rather than when the dialog is built, so the
            // import gets whatever handle has been set by the time the task runs.
            ImportResult ir = executeImport.apply(ps.getValue());
            return ir;
        }, r -> exec.getResultCallback().accept(r))
                .mainPanel(exec.getContainer())
                .title("Importing file", "Importing file...", "Cancel import")
                .progress(ps)
                .backgroundHandler(exec.getHandler().get())
                .dialogIcon(DialogView.DEFAULT_ICON)
                .build();
        UIBackgroundRunner.execute(ui);
    }
}
