/*
 * Keeps an ordered list of elements with one current element, a history of earlier current
 * elements for going back, and an optional bounded queue of deleted elements that can be restored.
 * Every cursor change ends in getCurrentAndRaiseEvent, which sends listeners newCurrent; adds,
 * deletions and replacements send their own event first. Before each element is removed, every
 * listener's previewDeleted is asked. removeRelated then feeds the restore queue through the
 * decorator and strips the element from history. A cursor of -1 means there is no current element.
 */
package com.torvirix.filerunner.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CardHolder<E> {

   public interface CardHolderListener<E> {
      /**
       * Sent just before an item is deleted to confirm if item is removable or not.
       *
       * @param element the element attempting to be deleted
       * @param index   the index in the list
       * @return true if allowed or false if retained in list
       */
      default boolean previewDeleted(E element, int index) {return true;}

      void deleted(E element, int index);

      void replaced(E newElement, E oldElement, int index);

      void added(E element, int index);

      void newCurrent(E element, int index);

      /**
       * Cards can be deleted and recovered, this is only raised when the card is cleared from the recovery queue and it's decorated.
       *
       * @param element the element
       */
      default void removedFromResurrection(E element) {}

      /**
       * When cards are deleted the instance is stored in a recovery queue, once deleted the instance is more or less dead.
       *
       * @param element the element to process
       * @return the resynced element
       */
      default E resyncElementBeforeDelete(E element) {return element;}
   }

   protected List<E> holder;
   protected int     cursorPosition = -1;
   /**
    * Elements that were current before, most recent last. It may repeat elements, and it is the
    * stack that cyclePrevious and removeAndChangeToPrevious read.
    */
   protected List<E> history;
   /**
    * Deleted elements in decorated form, oldest first. It is used only when
    * numberOfDeletedElementsToKeep is above zero, and that number also caps its length.
    */
   protected List<E> resurrection;
   protected int     numberOfDeletedElementsToKeep;

   private final List<CardHolderListener<E>> listeners = new ArrayList<>();

   private ResurrectionDecorator<E> decorator;

   public CardHolder() {
      this(new ArrayList<>(), 0);
   }

   public CardHolder(int numberOfDeletedElementsToKeep) {
      this(new ArrayList<>(), numberOfDeletedElementsToKeep, null);
   }

   public CardHolder(List<E> elements, int numberOfDeletedElementsToKeep) {
      this(elements, numberOfDeletedElementsToKeep, null);
   }

   public CardHolder(int numberOfDeletedElementsToKeep, ResurrectionDecorator<E> decorator) {
      this(new ArrayList<>(), numberOfDeletedElementsToKeep, decorator);
   }

   public CardHolder(List<E> elements, int numberOfDeletedElementsToKeep, ResurrectionDecorator<E> decorator) {
      // The list is copied, so later changes to the passed list don't reach the holder.
      holder = new ArrayList<>(elements);
      if (holder.size() > 0) {cursorPosition = 0;}
      this.decorator = decorator == null ? new ResurrectionDecorator<E>() {
      } : decorator;
      this.numberOfDeletedElementsToKeep = numberOfDeletedElementsToKeep;
      history = new ArrayList<>();
      resurrection = new ArrayList<>();
   }

   public final void addListener(CardHolderListener<E> listener) {
      listeners.add(listener);
   }

   public final void removeListener(CardHolderListener<E> listener) {
      listeners.remove(listener);
   }

   /**
    * Appends the element and makes it current, pushing the old current onto history. Re-adding an
    * element drops it from the restore queue. Exceptions thrown from added are printed and
    * skipped.
    */
   public synchronized E add(E element) {
      int size = holder.size();
      holder.add(element);
      if (cursorPosition >= 0) {history.add(current());}

      cursorPosition = size;
      if (numberOfDeletedElementsToKeep > 0) {
         resurrection.remove(element);
         decorator.clear(element);
      }
      for (int x = 0; x < listeners.size(); x++) {
         try {
            listeners.get(x).added(element, cursorPosition);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
      return getCurrentAndRaiseEvent();
   }

   /**
    * Appends without moving the cursor, touching history or raising newCurrent. On an empty holder
    * the cursor stays -1, so there is still no current. Unlike add, listener exceptions propagate.
    */
   public E justAdd(E element) {
      holder.add(element);
      if (numberOfDeletedElementsToKeep > 0) {
         resurrection.remove(element);
         decorator.clear(element);
      }
      for (int x = 0; x < listeners.size(); x++) {
         listeners.get(x).added(element, holder.size() - 1);
      }
      return element;
   }

   /**
    * Returns to the last history element through current(E), which pushes the present current, so
    * repeated calls toggle. History [A] with current B gives current A and history [A, B]; the
    * next call gives B again.
    */
   public E cyclePrevious() {
      if (holder.size() == 0) {throw new IllegalStateException("Cannot cycle empty holder");}
      if (history.size() == 0) {return current();}
      E prev = history.get(history.size() - 1);
      return current(prev);
   }

   /**
    * Makes the moved element current without recording history. Moving forward, the element lands
    * one before toIndex: [A, B, C, D] with move(0, 2) inserts A at 2, removes index 0 and leaves
    * [B, A, C, D] with cursor 1. A toIndex at or past the end moves the element last.
    */
   public E move(int fromIndex, int toIndex) {
      if (fromIndex == toIndex) {
         return current();
      }
      boolean end = toIndex >= holder.size();
      E el = holder.get(fromIndex);
      if (end) {
         holder.add(el);
         holder.remove(fromIndex);
      } else {
         holder.add(toIndex > fromIndex ? toIndex : toIndex, el);
         holder.remove(toIndex > fromIndex ? fromIndex : fromIndex + 1);
      }
      cursorPosition = end ? holder.size() - 1 : toIndex > fromIndex ? toIndex - 1 : toIndex;
      return getCurrentAndRaiseEvent();
   }

   /**
    * Peeks at what cyclePrevious would switch to, without changing anything.
    */
   public E getNextInCycle() {
      if (holder.size() == 0) {throw new IllegalStateException("Cannot cycle empty holder");}
      if (history.size() == 0) {return current();}
      return history.get(history.size() - 1);
   }

   /**
    * Wraps from the last element to the first. The old current goes onto history unless only one
    * element exists.
    */
   public E next() {
      if (holder.size() == 0) {throw new IllegalStateException("Cannot next when no elements");}
      int oldPosition = cursorPosition;
      cursorPosition = (cursorPosition == holder.size() - 1 ? -1 : cursorPosition) + 1;
      if (oldPosition != cursorPosition) {history.add(holder.get(oldPosition));}
      return getCurrentAndRaiseEvent();
   }

   public E restore() {
      if (numberOfDeletedElementsToKeep == 0) {
         throw new IllegalStateException("Restoring isn't supported");
      }
      if (resurrection.size() == 0) {return null;}
      // Pops the most recently deleted element, decorates it back and adds it as current. Returns
      // null when the queue is empty.
      return add(decorator.decorateFromRestore(resurrection.remove(resurrection.size() - 1)));
   }

   public E restore(E tc) {
      if (numberOfDeletedElementsToKeep == 0) {
         throw new IllegalStateException("Restoring isn't supported");
      }
      if (resurrection.size() == 0) {return null;}
      // The element is matched with equals; if it isn't queued, null is returned.
      if (!resurrection.remove(tc)) {return null;}
      return add(decorator.decorateFromRestore(tc));
   }

   public E previous() {
      if (holder.size() == 0) {
         throw new IllegalStateException("Cannot previous when no elements");
      }
      int oldPosition = cursorPosition;
      cursorPosition = (cursorPosition == 0 ? holder.size() : cursorPosition) - 1;
      if (oldPosition != cursorPosition) {
         history.add(holder.get(oldPosition));
      }
      return getCurrentAndRaiseEvent();
   }

   public E remove() {
      return removeIndices(asSet(cursorPosition));
   }

   public E removeAndChangeToPrevious() {
      return removeIndices(asSet(cursorPosition), true);
   }

   public E removeAndChangeToPrevious(int index) {
      return removeIndices(asSet(index), true);
   }

   public E removeLeft() {
      return removeIndices(IntStream.range(0, holder.size()).filter(i -> i < cursorPosition).mapToObj(i -> i).collect(Collectors.toSet()));
   }

   public E removeAll() {
      return removeIndices(IntStream.range(0, holder.size()).mapToObj(i -> i).collect(Collectors.toSet()));
   }

   public E removeRight() {
      return removeIndices(IntStream.range(0, holder.size()).filter(i -> i > cursorPosition).mapToObj(i -> i).collect(Collectors.toSet()));
   }

   public E removeOthers() {
      return removeIndices(IntStream.range(0, holder.size()).filter(i -> i != cursorPosition).mapToObj(i -> i).collect(Collectors.toSet()));
   }

   private E removeIndices(Set<Integer> indices) {
      return removeIndices(indices, false);
   }

   /**
    * Indices are removed from highest to lowest so each lower index stays valid, and cursorShift
    * counts those at or before the cursor. With [A, B, C, D, E], cursor 2 and indices {0, 3}, the
    * shift is -1 and C stays current at 1. Removing the cursor's own index leaves the element
    * before it current.
    */
   private E removeIndices(Set<Integer> indices, boolean previousAsCurrent) {
      if (cursorPosition < 0) {throw new IllegalArgumentException("No elements so no current");}
      if (indices.size() == 0) {return current();}
      Map<Integer, E> itemsToRemove = new LinkedHashMap<>();
      int cursorShift = 0;
      for (Integer i : indices.stream().sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
         if (i < 0 || i >= holder.size()) {
            throw new ArrayIndexOutOfBoundsException("Indice " + i + " is outside of bounds");
         }
         itemsToRemove.put(i, holder.get(i));
         if (i <= cursorPosition) {cursorShift--;}
      }
      int oldCursorPosition = cursorPosition;
      for (Integer integer : itemsToRemove.keySet()) {
         int item = integer;
         for (int i = 0; i < listeners.size(); i++) {
            CardHolderListener<E> l = listeners.get(i);
            // One veto from any listener ends the whole call. Higher indices already removed stay
            // removed, the cursor moves to the refused element, and lower indices are left alone.
            if (!l.previewDeleted(holder.get(item), item)) {
               cursorPosition = item;
               //Item refused to be removed for some reason
               return getCurrentAndRaiseEvent();
            }
         }
         holder.remove(item);
         E element = itemsToRemove.get(item);
         removeRelated(element);
         for (int i = 0; i < listeners.size(); i++) {
            try {
               listeners.get(i).deleted(element, item);
            } catch (Exception e) {
            }
         }
      }
      // Makes the last history element current. prevCurrent is where the old cursor now falls; if
      // that differs from the new cursor and is valid, the element there is pushed so cycling can
      // return to it.
      if (previousAsCurrent && history.size() > 0) {
         //skip to the previous current
         E element = history.remove(history.size() - 1);
         int prevCurrent = oldCursorPosition + cursorShift;
         cursorPosition = holder.indexOf(element);
         if (cursorPosition != prevCurrent && prevCurrent > -1) {
            history.add(holder.get(prevCurrent));
         }
         return getCurrentAndRaiseEvent();
      } else {
         cursorPosition = oldCursorPosition + cursorShift;
         // If every element up to the cursor went but some remain, the first becomes current. With
         // nothing left, null is returned and no newCurrent event is sent.
         if (cursorPosition < 0 && holder.size() > 0) {cursorPosition = 0;}
         if (cursorPosition < 0) {return null;}
         // Drops history entries equal to the new current, so cycling doesn't land on the element
         // already shown.
         while (history.size() > 0 && history.get(history.size() - 1).equals(holder.get(cursorPosition))) {
            history.remove(history.size() - 1);
         }
         return getCurrentAndRaiseEvent();
      }
   }

   public int size() {
      return holder.size();
   }

   public E remove(int index) {
      return removeIndices(asSet(index));
   }

   private void checkIndexParam(int index) {
      if (index < 0 || index >= holder.size()) {
         throw new IllegalArgumentException("Index " + index + " out of bounds");
      }
   }

   @SafeVarargs
   private final <T> Set<T> asSet(T... elements) {
      return new HashSet<T>(Arrays.asList(elements));
   }

   /**
    * Matching uses equals, so the first equal element is removed. A null or absent element throws.
    */
   public E remove(final E el) {
      if (el == null) {throw new IllegalArgumentException("Index out of bounds");}
      final int i = holder.indexOf(el);
      if (i == -1) {throw new IllegalArgumentException(String.format("Element %s not found", el));}
      return remove(i);
   }

   /**
    * With no current this becomes add. Otherwise every history entry equal to the old current is
    * swapped for the new one, so going back leads to the replacement.
    */
   public E replaceCurrent(E newElement) {
      if (cursorPosition < 0) {return add(newElement);}
      E oldCurrent = current();
      history.replaceAll(l -> l.equals(oldCurrent) ? newElement : l);
      holder.set(cursorPosition, newElement);
      for (int x = 0; x < listeners.size(); x++) {
         listeners.get(x).replaced(newElement, oldCurrent, cursorPosition);
      }
      return getCurrentAndRaiseEvent();
   }

   public E replaceWith(E oldEl, E newEl) {
      int index = holder.indexOf(oldEl);
      // Moves the cursor without recording history. If oldEl is absent, the cursor becomes -1 and
      // newEl is appended through add.
      cursorPosition = index;
      return replaceCurrent(newEl);
   }

   public E current() {
      if (cursorPosition < 0) {throw new IllegalArgumentException("No elements so no current");}
      return holder.get(cursorPosition);
   }

   public E current(E element) {
      if (element == null) {throw new IllegalArgumentException("cannot set current to null");}
      int index = holder.indexOf(element);
      if (index == -1) {
         throw new IllegalArgumentException("Element " + element + " not found");
      }
      if (cursorPosition >= 0) {
         // History grows only when the cursor actually changes; current(int) does the same by
         // index.
         if (index != cursorPosition) {history.add(current());}
      }
      cursorPosition = index;
      return getCurrentAndRaiseEvent();
   }

   public E current(int index) {
      checkIndexParam(index);
      if (cursorPosition >= 0) {
         if (index != cursorPosition) {history.add(current());}
      }
      cursorPosition = index;
      return getCurrentAndRaiseEvent();
   }

   public List<E> view() {
      return Collections.unmodifiableList(holder);
   }

   /**
    * Orders distinct elements by recency: the current one, then history newest first, then
    * never-visited elements in list order. With [A, B, C, D], current C and history [A, B, A], the
    * result is C, A, B, D.
    */
   public List<E> historyView() {
      Set<E> items = new LinkedHashSet<>(view());
      Set<E> finalItems = new LinkedHashSet<>();
      if (size() > 0) {
         finalItems.add(current());
      }
      for (int i = history.size() - 1; i >= 0; i--) {
         if (finalItems.size() == items.size()) {return new ArrayList<>(finalItems);}
         finalItems.add(history.get(i));
      }
      for (E item : items) {
         if (finalItems.size() == items.size()) {break;}
         finalItems.add(item);
      }
      return new ArrayList<>(finalItems);
   }

   public int currentIndex() {
      return cursorPosition;
   }

   public E getValueAt(int index) {
      checkIndexParam(index);
      return holder.get(index);
   }

   public int getIndex(E element) {
      return holder.indexOf(element);
   }

   /**
    * Needs a valid cursor; listener exceptions here are not caught.
    */
   private E getCurrentAndRaiseEvent() {
      E current = holder.get(cursorPosition);
      for (int x = 0; x < listeners.size(); x++) {
         listeners.get(x).newCurrent(current, cursorPosition);
      }
      return current;
   }

   /**
    * When restoring is on, a queued copy of the element is replaced and the oldest entry is
    * evicted once the queue is full. With keep 3, [X, Y, Z] plus W gives [Y, Z, W]. The element
    * then passes through each listener's resync in turn before it is decorated and queued.
    */
   private void removeRelated(E element) {
      if (numberOfDeletedElementsToKeep > 0) {
         resurrection.remove(element);
         decorator.clear(element);
         if (resurrection.size() == numberOfDeletedElementsToKeep) {
            E removed = resurrection.remove(0);
            decorator.clear(removed);
            for (int x = 0; x < listeners.size(); x++) {
               listeners.get(x).removedFromResurrection(removed);
            }
         }
         E resynced = element;
         for (int x = 0; x < listeners.size(); x++) {
            resynced = listeners.get(x).resyncElementBeforeDelete(resynced);
         }
         resurrection.add(decorator.decorateToRestore(resynced));
      }

      // Removes every occurrence of the element, then merges the adjacent duplicates this leaves,
      // so [A, B, A] without B becomes [A].
      history = history.stream().filter(f -> !f.equals(element))
                       .collect(ArrayList<E>::new, (list, item) -> {
                          if (list.size() == 0 || !list.get(list.size() - 1).equals(item)) {
                             list.add(item);
                          }
                       }, (left, right) -> left.addAll(right));
   }

   /**
    * Drops an element from the restore queue for good and tells listeners; holder is not touched.
    */
   public void removeCompletely(E tc) {
      resurrection.remove(tc);
      decorator.clear(tc);
      for (int x = 0; x < listeners.size(); x++) {
         listeners.get(x).removedFromResurrection(tc);
      }
   }
}
