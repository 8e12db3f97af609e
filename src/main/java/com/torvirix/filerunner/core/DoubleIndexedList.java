/*
 * Wraps a list with a lookup from a string key to each element and its index, the key coming from
 * a mapper. Iteration, size and get by index read the list itself. The map is built once in the
 * constructor, so later changes to the list don't reach key lookups.
 */
package com.torvirix.filerunner.core;

import com.siggemannen.core.Tuple;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DoubleIndexedList<T> implements Iterable<T> {

  private final List<T> list;
  private final Map<String, Tuple<Integer, T>> map;
  private final boolean caseInsensitive;

  public DoubleIndexedList(List<T> list, Function<T, String> mapper, boolean caseInsensitive) {
    this.list = list;
    this.caseInsensitive = caseInsensitive;
    this.map = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      T t = list.get(i);
      // With duplicate keys, the later element wins. In case-insensitive mode keys are
      // upper-cased, but for a null element the mapper's result is kept as is.
      String key = caseInsensitive && t != null ? mapper.apply(t).toUpperCase() : mapper.apply(t);
      this.map.put(key, Tuple.of(i, t));
    }
  }

  public T get(int index) {
    return list.get(index);
  }

  public T get(String value) {
    // For an unknown key map.get returns null and this throws NullPointerException, so check
    // contains first.
    return map.get(value != null && caseInsensitive ? value.toUpperCase() : value).second();
  }

  public int getIndexOf(String value) {
    return map.get(value != null && caseInsensitive ? value.toUpperCase() : value).first();
  }

  public Iterator<T> iterator() {
    return list.iterator();
  }

  public int size() {
    return list.size();
  }

  public boolean contains(String s) {
    return map.get(s != null && caseInsensitive ? s.toUpperCase() : s) != null;
  }

}
