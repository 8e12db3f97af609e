/*
 * Gson adapter that turns java.awt.Color into a hex string and back. write emits lowercase
 * two-digit red, green and blue values. read strips an optional leading '#' and accepts six or
 * eight hex digits.
 */
package com.torvirix.filerunner.config;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.awt.Color;
import java.io.IOException;

/**
 * Stores colours as "#rrggbb", with the alpha appended ("#rrggbbaa") only when the colour is not
 * opaque. Null stays null.
 */
public class ColorTypeAdapter extends TypeAdapter<Color> {

    @Override
    public void write(JsonWriter out, Color color) throws IOException {
        if (color == null) {
            out.nullValue();
            return;
        }
        String hex = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        // Red at alpha 128 writes "#ff000080"; an opaque colour keeps the six-digit form.
        if (color.getAlpha() != 255) {
            hex += String.format("%02x", color.getAlpha());
        }
        out.value(hex);
    }

    @Override
    public Color read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String value = in.nextString();
        String hex = value.startsWith("#") ? value.substring(1) : value;
        try {
            if (hex.length() == 6) {
                // Color(int) takes no alpha from this value, so six digits always read back as
                // opaque.
                return new Color(Integer.parseInt(hex, 16));
            }
            if (hex.length() == 8) {
                // Eight digits such as ff000080 can exceed Integer.MAX_VALUE, so they are parsed
                // as a long; the top byte is red and the low byte is alpha.
                long rgba = Long.parseLong(hex, 16);
                return new Color((int) (rgba >> 24), (int) (rgba >> 16) & 0xFF, (int) (rgba >> 8) & 0xFF, (int) rgba & 0xFF);
            }
        } catch (NumberFormatException e) {
            throw new JsonParseException("Not a colour: " + value, e);
        }
        // Reached for any other length, including an empty string.
        throw new JsonParseException("Not a colour: " + value);
    }
}
