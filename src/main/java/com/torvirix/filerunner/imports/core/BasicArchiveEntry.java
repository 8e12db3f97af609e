package com.torvirix.filerunner.imports.core;

import java.io.InputStream;

/**
 * One file read out of an archive: its name inside the archive and a stream over its content.
 * The stream belongs to the archive and is only readable while the entry is being handled.
 */
public class BasicArchiveEntry {

    private final String name;
    private final InputStream data;

    public BasicArchiveEntry(String name, InputStream data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public InputStream getData() {
        return data;
    }
}
