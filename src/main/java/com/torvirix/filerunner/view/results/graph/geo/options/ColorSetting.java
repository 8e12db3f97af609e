/*
 * Two colour-mode choices, each holding the display label that getLabel returns.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.ILabel;

public enum ColorSetting implements ILabel {
    MONOCHROME("Monochrome"),
    COLORIZED_1("Color"),
    ;

    private String label;

    ColorSetting(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
