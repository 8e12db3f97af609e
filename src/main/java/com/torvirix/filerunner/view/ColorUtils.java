package com.torvirix.filerunner.view;

import java.awt.Color;

/**
 * Colours for the HTML text of labels and renderers.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * "#rrggbb"
     */
    public static String hexOfColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * True when white text reads better on the colour than black, judged by its perceived
     * brightness.
     */
    public static boolean isDark(Color color) {
        return color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114 < 128_000;
    }

    /**
     * A small block in the colour, as HTML to put before or after a label's text; "" for no
     * colour.
     */
    public static String getColorBlobFromColor(Color color) {
        if (color == null) {
            return "";
        }
        return "&nbsp;<span bgcolor=" + hexOfColor(color) + ">&nbsp;&nbsp;&nbsp;&nbsp;</span>&nbsp;";
    }
}
