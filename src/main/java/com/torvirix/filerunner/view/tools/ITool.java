package com.torvirix.filerunner.view.tools;

import com.siggemannen.core.MapBuilder;

import java.util.Collections;
import java.util.Map;

/**
 * A configured tool. TOOL_MAP holds the placeholders offered by the tool editors, keyed by the
 * menu text, in menu order; RunnerPresenter (SQL tools) and ToolRunner (external tools) fill them.
 */
public interface ITool {
    Map<String, String> TOOL_MAP = Collections.unmodifiableMap(new MapBuilder<String, String>()
            .append("Selected text, or the word at the caret", "${selected}")
            .append("Selected text only", "${onlyselected}")
            .append("All text of the window", "${alltext}")
            .append("Full path of the file", "${fullpath}")
            .append("File name", "${filename}")
            .append("Folder of the file", "${dirpath}")
            .append("Temporary file with the window content", "${windowcontentfile}")
            .build());

    String getTitle();
}
