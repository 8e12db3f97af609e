/*
 * Builds two lookup tables from each graph type to the field names a graph must map and the field
 * names it may map. Both tables are computed once, when the class loads. Every type requires
 * YAXIS. IDENTIFIER and XAXIS are each mandatory for some types and optional for exactly the
 * remaining ones, so the two tables never share a name for the same type.
 */
package com.torvirix.filerunner.view.results.graph.simple;

import com.torvirix.filerunner.view.results.graph.GraphType;
import com.siggemannen.core.ListUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GraphHelper {
  private static final Map<GraphType, Set<String>> FIELDS = prepareFields();
  private static final Map<GraphType, Set<String>> OPTIONAL_FIELDS = prepareOptionalFields();

  /**
   * Returns the set stored in the map itself, not a copy, and every GraphType value has an entry.
   */
  public static Set<? extends String> getMandatoryFields(GraphType type) {
    return FIELDS.get(type);
  }

  public static Set<? extends String> getOptionalFields(GraphType type) {
    return OPTIONAL_FIELDS.get(type);
  }

  private static Map<GraphType, Set<String>> prepareOptionalFields() {
    Map<GraphType, Set<String>> map = new LinkedHashMap<>();
    for (GraphType graphType : GraphType.values()) {
      Set<String> optionalsfields = new HashSet<>();
      // Only LINE and POINTS may leave IDENTIFIER unmapped.
      if (ListUtils.in(graphType, GraphType.LINE, GraphType.POINTS)) {
        optionalsfields.add("IDENTIFIER");
      }
      if (ListUtils.in(graphType, GraphType.PIE, GraphType.BAR, GraphType.STACKED, GraphType.STACKEDAREA)) {
        optionalsfields.add("XAXIS");
      }
      map.put(graphType, optionalsfields);
    }
    return map;
  }

  private static Map<GraphType, Set<String>> prepareFields() {
    Map<GraphType, Set<String>> map = new LinkedHashMap<>();
    for (GraphType graphType : GraphType.values()) {
      Set<String> fields = new HashSet<>();
      fields.add("YAXIS");
      // For example, LINE ends up with YAXIS and XAXIS, while PIE ends up with YAXIS and
      // IDENTIFIER.
      if (!ListUtils.in(graphType, GraphType.LINE, GraphType.POINTS)) {
        fields.add("IDENTIFIER");
      }
      if (!ListUtils.in(graphType, GraphType.PIE, GraphType.BAR, GraphType.STACKED, GraphType.STACKEDAREA)) {
        fields.add("XAXIS");
      }
      map.put(graphType, fields);
    }
    return map;
  }
}
