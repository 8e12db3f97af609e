/*
 * Reads and writes plain text on the system clipboard without letting failures escape. Reading
 * returns null on any exception. Writing makes three attempts, pausing 20 ms after each failure,
 * and gives up silently.
 */
package com.torvirix.filerunner.core;

import com.siggemannen.core.ThreadUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

public class ClipboardUtils {
   public static String getStringDataFromClipboard() {
      try {
         Object o = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
         return o == null ? null : o.toString();
      } catch (Exception e) {
         return null;
      }
   }

   public static void setStringDataToClipboard(String data) {
      final StringSelection contents = new StringSelection(data);
      for (int i = 0; i < 3; i++) {
         try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, contents);
         } catch (Exception nex) {
            ThreadUtils.sleep(20);
         }
      }
   }
}
