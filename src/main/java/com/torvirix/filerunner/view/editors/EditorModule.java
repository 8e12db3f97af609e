/*
 * Registers the two editor handlers in a Guice set binding, so the full set of IEditorHandler
 * instances can be injected together.
 */
package com.torvirix.filerunner.view.editors;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public class EditorModule extends AbstractModule {
    @Override
    protected void configure() {
        Multibinder<IEditorHandler> editorHandlers = Multibinder.newSetBinder(binder(), IEditorHandler.class);
        editorHandlers.addBinding().to(DefaultTextEditorHandler.class);
        editorHandlers.addBinding().to(DiffEditorHandler.class);
    }
}
