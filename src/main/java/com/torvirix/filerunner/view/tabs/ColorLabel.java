/*
 * A label that can carry a colour marker after its text. It keeps the plain text aside so the
 * marker can be applied again whenever the colour changes.
 */
package com.torvirix.filerunner.view.tabs;

import com.torvirix.filerunner.view.ColorUtils;

import java.awt.Color;

import javax.swing.JLabel;

public class ColorLabel extends JLabel {

    private String originalText;
    private Color color = null;

    public ColorLabel(String string) {
        super(string);
    }

    public void setText(final String text) {
        originalText = text;
        String newText = text;
        if (color != null) {
            if (!newText.contains("<html>")) {
                newText = "<html>" + newText;
            }
            // Example: with a colour set, "Tab" becomes "<html>Tab" followed by ColorUtils' blob
            // for that colour.
            newText = newText + ColorUtils.getColorBlobFromColor(color);
        }
        super.setText(newText);
    }

    public void setColor(final Color color) {
        this.color = color;
        setText(originalText);
    }

    public Color getColor() {
        return color;
    }
}
