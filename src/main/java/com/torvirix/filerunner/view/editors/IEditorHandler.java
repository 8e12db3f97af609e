/*
 * Contract for one kind of tab editor, where E is its editor component type: create builds it,
 * open and save handle files, and replaced and deleted follow tab changes.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.view.tabs.ITabEditor;
import com.torvirix.filerunner.view.tabs.TabContent;

import java.io.File;
import java.util.Optional;

/**
 * Add instances of this interface by adding a binding to EditorModule
 */
public interface IEditorHandler<E> {

    ITabEditor<E> create(TabContent tc);

    void replaced(TabContent newElement, TabContent oldElement, int atTabIndex);

    Optional<File> save(TabContent tc, boolean saveAs, String encoding) throws Exception;

    boolean supports(TabContent tabContent);

    boolean supports(File file);

    void deleted(TabContent element);

    /**
     * When existingFileContent is present, the file is reloaded into that tab.
     */
    TabContent open(File file, Optional<TabContent> existingFileContent) throws Exception;

    boolean isDirty(TabContent tc);
}
