/*
 * Saves a tab's content to its own file or to a new one, returning that file.
 */
package com.torvirix.filerunner.view.tabs;

import java.io.File;

public interface IFilePicker {
    File save(TabContent tc);

    File saveAs(TabContent tc);
}
