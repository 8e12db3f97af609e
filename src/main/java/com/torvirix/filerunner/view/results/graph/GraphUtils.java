/*
 * Shared formats and a factory for JFreeChart XY item labels that match the value kinds of a
 * chart's axes.
 */
package com.torvirix.filerunner.view.results.graph;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;

public class GraphUtils {

    /**
     * ISO-style local time with milliseconds and a numeric zone offset; one shared instance is
     * used for every chart.
     */
    public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Number format of the default locale, fixed when the class loads.
     */
    public static final NumberFormat DEFAULT_NUMBER_FORMAT = NumberFormat.getNumberInstance();

    /**
     * x is formatted as a date only when its type is DATE, and otherwise as a number. y must be
     * DATE or NUMBER; any other y type returns null. The "{2}" pattern makes each label show only
     * the y value.
     */
    public static XYItemLabelGenerator createLabelGenerator(ResultSetTableXYWrapper wrapper) {
        StandardXYItemLabelGenerator generator = null;
        if (wrapper.getxType() == GraphHandler.VALUE_TYPE.DATE) {
            if (wrapper.getyType() == GraphHandler.VALUE_TYPE.DATE) {
                generator = new StandardXYItemLabelGenerator("{2}", DEFAULT_DATE_FORMAT, DEFAULT_DATE_FORMAT);
            } else if (wrapper.getyType() == GraphHandler.VALUE_TYPE.NUMBER) {
                generator = new StandardXYItemLabelGenerator("{2}", DEFAULT_DATE_FORMAT, DEFAULT_NUMBER_FORMAT);
            }
        } else {
            if (wrapper.getyType() == GraphHandler.VALUE_TYPE.DATE) {
                generator = new StandardXYItemLabelGenerator("{2}", DEFAULT_NUMBER_FORMAT, DEFAULT_DATE_FORMAT);
            } else if (wrapper.getyType() == GraphHandler.VALUE_TYPE.NUMBER) {
                generator = new StandardXYItemLabelGenerator("{2}", DEFAULT_NUMBER_FORMAT, DEFAULT_NUMBER_FORMAT);
            }
        }
        return generator;
    }

}
