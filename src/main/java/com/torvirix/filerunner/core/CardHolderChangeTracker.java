/*
 * Funnels a CardHolder's add, delete, replace and new-current notifications into one onChange
 * call. previewDeleted keeps its default, so this listener never vetoes a deletion.
 */
package com.torvirix.filerunner.core;

public abstract class CardHolderChangeTracker<E> implements CardHolder.CardHolderListener<E> {
   @Override
   public void deleted(E element, int index) {
      onChange();
   }

   @Override
   public void replaced(E newElement, E oldElement, int index) {
      onChange();
   }

   @Override
   public void added(E element, int index) {
      onChange();
   }

   @Override
   public void newCurrent(E element, int index) {
      onChange();
   }

   public abstract void onChange();
}
