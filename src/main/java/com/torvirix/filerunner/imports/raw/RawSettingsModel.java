/*
 * Holds named properties matching the RawImportSettings fields, which the settings dialog binds
 * its widgets to and whose listeners enable or disable controls and the Import button.
 */
package com.torvirix.filerunner.imports.raw;

import com.torvirix.filerunner.core.Encoding;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.IProperty;

public class RawSettingsModel extends AModel<RawImportSettings> {
    IProperty<String> tableName = getProperty("tableName");
    IProperty<String> columnName = getProperty("columnName");
    IProperty<RawStyle> style = getProperty("style");
    IProperty<Encoding> encoding = getProperty("encoding");
    IProperty<String> dataType = getProperty("dataType");
    IProperty<Boolean> addFileNameField = getProperty("addFileNameField");
    IProperty<String> fileNameField = getProperty("fileNameField");
    IProperty<Boolean> unpackFile = getProperty("unpackFile");
    IProperty<Boolean> splitOnNewLines = getProperty("splitOnNewLines");

    @Override
    protected void copyObject(RawImportSettings object) {

    }
}
