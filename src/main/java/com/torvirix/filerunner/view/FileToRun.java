/*
 * Holds a file's name and path plus a checked flag that starts true, so each new entry is selected
 * until setChecked(false) is called.
 */
package com.torvirix.filerunner.view;

public class FileToRun {
    private final String _filename;
    private final String _path;
    private boolean _selected ;



    public FileToRun(String filename, String path) {
        this._filename = filename;
        this._path = path;
        this._selected = true;
    }

    public void setChecked(boolean check){
        _selected = check;
    }

    public String getFilename() {
        return _filename;
    }



    public String getPath() {
        return _path;
    }

    public boolean isChecked() { return _selected; }
}
