/*
 * Lists the text encodings offered for selection. Each constant has a Java charset name, a display
 * label served through ILabel, and a byte-order-mark kind; AUTO_DETECT's kind is null. The setters
 * change the shared constant, so an edit is seen everywhere that constant is used.
 */
package com.torvirix.filerunner.core;

import com.torvirix.filerunner.view.core.ILabel;

public enum Encoding implements ILabel {
   AUTO_DETECT("Auto-detect", "Auto-detect", null),
   UTF8("UTF8", "UTF-8"),
   UTF16("UTF-16", "UTF-16", BOM.LE),
   UTF16BE("UTF-16BE", "UTF-16 BE", BOM.BE),
   UTF16LE("UTF-16LE", "UTF-16 LE", BOM.LE),
   UTF32("UTF-32", "UTF-32", BOM.LE),
   WIN1252("Cp1252", "Western (Windows 1252"),
   ISO_8859_1("ISO8859_1", "Western (ISO 8859_1)"),
   ISO_8859_3("ISO8859_3", "Western (ISO 8859_3)"),
   ISO_8859_15("ISO8859_15", "Western (ISO 8859_15)"),
   MACROMAN("MacRoman", "Western (MacRoman)"),
   CP1250("Cp1250", "Windows Eastern European"),
   CP1251("Cp1251", "Windows Cyrillic"),
   CP1252("Cp1252", "Windows Latin");

   public enum BOM {NONE, BE, LE}

   private String encoding;
   private String encodingLabel;
   private BOM    bom;

   Encoding(String encoding, String encodingLabel, BOM bom) {
      this.encoding = encoding;
      this.encodingLabel = encodingLabel;
      this.bom = bom;
   }

   Encoding(String encoding, String encodingLabel) {
      this(encoding, encodingLabel, BOM.NONE);
   }

   public String getEncoding() {
      return encoding;
   }

   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   @Override
   public String getLabel() {
      return encodingLabel;
   }

   public void setEncodingLabel(String encodingLabel) {
      this.encodingLabel = encodingLabel;
   }

   /**
    * Linear, case-sensitive search on the charset name that returns null when nothing matches.
    * WIN1252 and CP1252 both hold Cp1252, so that name yields WIN1252, the earlier constant.
    */
   public static Encoding get(String encoding) {
      for (Encoding values : Encoding.values()) {
         if (values.encoding.equals(encoding)) {
            return values;
         }
      }
      return null;
   }

   public BOM getBom() {
      return bom;
   }

   public void setBom(BOM bom) {
      this.bom = bom;
   }
}
