/*
 * Number format that prints with the default locale but parses both the locale's own decimal form
 * and a form that uses a dot as the decimal separator. Parsing first tries the locale format and,
 * if it does not consume the whole string, retries the same string with the dot format. Null
 * values format to an empty buffer, and null or blank text parses to null.
 */
package com.torvirix.filerunner.view.editors;

import com.siggemannen.core.Tuple;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

class DotAndCommaFormatter extends NumberFormat {

    private final NumberFormat childFormat1 = NumberFormat.getInstance();
    /**
     * Same symbols as the locale, except that the decimal separator is forced to a dot; grouping
     * is off in both formats.
     */
    private final DecimalFormat childFormat2;

    public DotAndCommaFormatter() {
        this.childFormat1.setGroupingUsed(false);
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
        decimalFormatSymbols.setDecimalSeparator('.');
        this.childFormat2 = new DecimalFormat();
        this.childFormat2.setDecimalFormatSymbols(decimalFormatSymbols);
        this.childFormat2.setGroupingUsed(false);
    }

    public AttributedCharacterIterator formatToCharacterIterator(Object obj) {
        if (obj == null) {
            return new AttributedString("").getIterator();
        } else {
            return this.childFormat1.formatToCharacterIterator(obj);
        }
    }

    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        if (obj == null) {
            return new StringBuffer("");
        } else {
            return this.childFormat1.format(obj, toAppendTo, pos);
        }
    }

    public Number parse(String source, ParsePosition pos) {
        if (source == null) {
            // Moving the index off 0 keeps NumberFormat.parse(String) from throwing, so null or
            // blank text yields null.
            pos.setIndex(1);
            return null;
        } else if (source.trim().equals("")) {
            pos.setIndex(1);
            return null;
        } else {
            // For example, with a locale that uses a comma, "1.5" stops the locale format at index
            // 1 instead of 3, which is an error, so the dot format reparses it as 1.5.
            Tuple<Boolean, Number> result = parseInternal(source, pos, this.childFormat1);
            if (result.first()) {
                // Starts again from index 0, because parseInternal reset the position on failure.
                Tuple<Boolean, Number> decimalResult = parseInternal(source, pos, this.childFormat2);
                return decimalResult.second();
            } else {
                return result.second();
            }
        }
    }

    private Tuple<Boolean, Number> parseInternal(String source, ParsePosition pos, NumberFormat formatter) {
        Number val = formatter.parse(source, pos);
        boolean error = false;
        // Any text left over counts as failure: the stop point becomes the error index and the
        // index returns to 0.
        if (pos.getIndex() != source.length()) {
            pos.setErrorIndex(pos.getIndex());
            pos.setIndex(0);
            error = true;
        }
        return Tuple.of(error, val);
    }

    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return this.childFormat1.format(number, toAppendTo, pos);
    }

    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return this.childFormat1.format(number, toAppendTo, pos);
    }
}
