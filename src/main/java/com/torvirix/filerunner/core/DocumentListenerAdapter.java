/*
 * Runs the given Runnable whenever the ADocumentAdapter base passes a document change to
 * setValueFromDocument; the event itself is ignored.
 */
package com.torvirix.filerunner.core;

import com.siggemannen.binding.ADocumentAdapter;

import javax.swing.event.DocumentEvent;

public class DocumentListenerAdapter extends ADocumentAdapter {
   private final Runnable runnable;

   public DocumentListenerAdapter(Runnable runnable) {
      this.runnable = runnable;
   }

   @Override
   protected void setValueFromDocument(DocumentEvent e) {
      runnable.run();
   }
}
