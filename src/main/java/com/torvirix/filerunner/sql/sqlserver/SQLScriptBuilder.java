/*
 * Fills the $0, $1 … placeholders of a T-SQL text with literals collected in call order, so the
 * n-th add or addRaw call supplies $n. Each add turns a Java value into SQL text, or NULL for
 * null. build substitutes the values in one pass over the text and leaves the list unchanged, so
 * it can be called again.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.core.DateUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLScriptBuilder {
    private final String sql;
    private List<String> replacements = new ArrayList<>();
    /**
     * Matches $ followed by digits unless another $ comes right before it. In $$1 neither $ starts
     * a placeholder, and the text stays $$1.
     */
    private final Pattern PATTERN_PARAMS = Pattern.compile("(?<!\\$)(\\$\\d+)");

    public SQLScriptBuilder(String sql) {
        this.sql = sql;
    }

    public SQLScriptBuilder addRaw(String str) {
        replacements.add(str);
        return this;
    }

    public SQLScriptBuilder add(String param) {
        if (param == null) {
            addNull();
        }
        else {
            // Single quotes are doubled inside the N'' literal, so O'Neil becomes N'O''Neil'.
            replacements.add("N'" + param.replace("'", "''") + "'");
        }
        return this;
    }

    public SQLScriptBuilder add(Integer param) {
        if (param == null) {
            addNull();
        }
        else {
            replacements.add(param.toString());
        }
        return this;
    }

    public SQLScriptBuilder add(Long param) {
        if (param == null) {
            addNull();
        }
        else {
            replacements.add(param.toString());
        }
        return this;
    }

    public SQLScriptBuilder add(Boolean param) {
        if (param == null) {
            addNull();
        }
        else {
            replacements.add(param ? "1" : "0");
        }
        return this;
    }

    public SQLScriptBuilder add(LocalDateTime ld) {
        if (ld == null) {
            addNull();
        }
        else {
            replacements.add("'" + DateUtils.formatLocalDate(ld) + "'");
        }
        return this;
    }

    public SQLScriptBuilder addNull() {
        replacements.add("NULL");
        return this;
    }

    public String build() {
        Matcher matcher = PATTERN_PARAMS.matcher(sql);
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (matcher.find()) {
            // The digits are a zero-based index into replacements, and one placeholder may appear
            // several times. An index past the added values throws IndexOutOfBoundsException.
            int index = Integer.valueOf(matcher.group().substring(1));
            // quoteReplacement stops any $ or \ inside a value from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacements.get(index)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
