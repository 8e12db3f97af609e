/*
 * Immutable record of one parse error or warning, with its line, start and end offsets, message,
 * source and viability flag. The shorter constructors chain to the full one with warning false,
 * source FILE and nonViable false. Equality looks only at offsets and message, which is what
 * duplicate removal relies on.
 */
package com.torvirix.filerunner.sql.edit;

import java.util.Objects;

/**
 * One error or warning. ThreadedValidator keeps line 1-based and treats end as inclusive.
 */
public class ParseError
{
    private final int line;
    private final int start;
    private final int end;
    private final String message;
    private final boolean warning;
    private final ParseSource parseSource;
    private final boolean nonViable;

    public ParseError(int line, int start, int end, String message)
    {
        this(line, start, end, message, false);
    }

    public ParseError(int line, int start, int end, String message, boolean warning)
    {
        this(line, start, end, message, warning, ParseSource.FILE);
    }

    public ParseError(int line, int start, int end, String message, boolean warning, ParseSource parseSource)
    {
        this(line, start, end, message, warning, false, parseSource);
    }

    public ParseError(int line, int start, int end, String message, boolean warning, boolean nonViable,
            ParseSource parseSource)
    {
        this.line = line;
        this.start = start;
        this.end = end;
        this.message = message;
        this.warning = warning;
        this.nonViable = nonViable;
        this.parseSource = parseSource;
    }

    public int getLine()
    {
        return line;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "Error:" + message + ", line:" + line + ", char: " + getStart() + " end: " + getEnd();
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public boolean isWarning()
    {
        return warning;
    }

    public boolean isNonViableScript()
    {
        return nonViable;
    }

    public ParseSource getParseSource()
    {
        return parseSource;
    }

    /**
     * Hashes start and end only; equal errors always share these, so the hash agrees with equals,
     * which also compares the message.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(start, end);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof ParseError))
            return false;
        ParseError other = (ParseError) obj;
        // Line, warning, source and viability are ignored: two errors spanning 4 to 9 with the
        // same message are equal even on different lines or when one is a warning.
        return start == other.start && end == other.end && Objects.equals(message, other.message);
    }
}
