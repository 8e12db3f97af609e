/*
 * Holds one tab's data: title, optional file name and encoding, text, content type, a numeric id
 * and a map of extra state. Identity rests on the id alone, which assignId sets after
 * construction. Until then every instance has id 0 and all of them are equal, so equals and
 * hashCode only make sense once ids are assigned.
 */
package com.torvirix.filerunner.view.tabs;

import com.torvirix.filerunner.core.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class TabContent {

    private String title = null;
    private String fileName = null;
    private String content = "";
    private String encoding = null;

    /**
     * Marked transient, like state, so serialisers that honour the modifier leave both out.
     */
    protected transient int id;
    private final transient Map<String, Object> state;
    private String contentType;

    public TabContent() {
        this("", "");
    }

    public TabContent(final String title) {
        this(title, "");
    }

    public TabContent(final String title, final String content) {
        this(title, content, null);
    }

    /**
     * Leaves fileName and encoding null, making this a tab that is not backed by a file.
     */
    public TabContent(final String title, final String content, final String contentType) {
        this.contentType = contentType;
        this.title = title;
        this.content = content;
        this.state = new HashMap<>();
    }

    public TabContent(final String title, final String fileName, final String content, final String encoding) {
        this(title, fileName, content, encoding, null);
    }

    public TabContent(final String title, final String fileName, final String content, final String encoding, final String contentType) {
        this.fileName = fileName;
        this.title = title;
        this.content = content;
        this.encoding = encoding;
        this.contentType = contentType;
        this.state = new HashMap<>();
    }

    public void assignId(final int id) {
        this.id = id;
    }

    /**
     * The copy keeps title, file name, encoding and content type, but not id or state: it starts
     * with id 0 and an empty map. File-backed tabs lose their text in the copy; all other tabs
     * keep it.
     */
    public TabContent withoutFileContent() {
        return new TabContent(title, fileName, (isAFile() ? "" : content), encoding, contentType);
    }

    public boolean isAFile() {
        return StringUtils.isNotEmpty(fileName);
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TabContent)) {
            return false;
        }
        final TabContent other = (TabContent) obj;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        // Example: title Query1 with id 3 prints TabContent[Query1@3].
        return "TabContent[" + title + "@" + getId() + "]";
    }

    public Integer getId() {
        return id;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setStateValue(final String key, final Object value) {
        state.put(key, value);
    }

    public Object getStateValue(final String key) {
        return state.get(key);
    }

    /**
     * Copies every entry into tc's map, replacing values under equal keys; the value objects
     * themselves are shared, not duplicated.
     */
    public void copyStateTo(final TabContent tc) {
        for (final String key : state.keySet()) {
            tc.setStateValue(key, state.get(key));
        }
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }
}
