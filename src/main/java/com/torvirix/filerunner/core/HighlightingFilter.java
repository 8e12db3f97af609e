/*
 * Matches a lowercased, whitespace-free filter as an in-order subsequence of a string and wraps
 * matched characters in span and bold markup. The constructor indexes each filter character by its
 * positions. process enumerates candidate position sets and keeps the one with the fewest gaps.
 * highlight takes its ranges from LeastIslandMatcher.match and wraps each one.
 */
package com.torvirix.filerunner.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class HighlightingFilter {
   private final Map<Character, List<Integer>> index = new HashMap<>();
   private final int length;
   private final String filter;

   public HighlightingFilter(String filter) {
      this.filter = filter.replaceAll("\\s+", "").toLowerCase();
      this.length = this.filter.length();
      for(int i=0; i<this.filter.length(); ++i){
         this.index.computeIfAbsent(this.filter.charAt(i), ArrayList::new).add(i);
      }
   }

   /**
    * Characters of result are compared unchanged with the lowercased filter. A candidate of size n
    * waits for filter character n, and an unextended copy is kept so later occurrences can extend
    * it too. Filter "ab" on "aab" ends with {0,2}, {1,2}, {0} and {1}; the short ones are dropped,
    * {0,2} has one gap and {1,2} none, so {1,2} is returned.
    */
   Set<Integer> process(String result){
      List<Set<Integer>> results = new ArrayList<>();
      for(int i=0; i<result.length(); ++i){
         Character c = result.charAt(i);
         List<Integer> lis = this.index.get(c);
         if(lis != null){
            for(Integer ix: lis){
               if(ix == 0){
                  Set<Integer> iz = new LinkedHashSet<>();
                  iz.add(i);
                  results.add(iz);
               }
               else{
                  int len = results.size();
                  for(int l=0; l<len; ++l){
                     Set<Integer> lix = results.get(l);
                     if(lix.size() == ix){
                        Set<Integer> sex = new LinkedHashSet<>(lix);
                        results.add(sex);
                        lix.add(i);
                     }
                  }
               }
            }
         }
      }

      for(int i=results.size()-1; i>=0; --i){
         if(results.get(i).size() < this.length)
            results.remove(i);
      }

      if(results.size() == 0)
         return Collections.emptySet();

      // Equal sets collapse while keeping first-seen order.
      results = new LinkedHashSet<>(results).stream().collect(Collectors.toList());

      Map<Integer, Integer> islands = new HashMap<>();
      for(int cnt=0; cnt<results.size(); ++cnt){
         Set<Integer> list = results.get(cnt);
         int prevValue = -1;
         int sumDiffs = 0;
         for (Integer curr : list) {
            // Counts breaks between consecutive positions; {1,2,5} has one.
            if(prevValue != -1 && curr - prevValue > 1){
               sumDiffs++;
            }
            prevValue = curr;
         }
         islands.put(cnt, sumDiffs);
      }

      int idx = islands.keySet().stream().sorted((k, v) -> islands.get(k).compareTo(islands.get(v))).findFirst().get();

      return results.get(idx);
   }

   public String highlight(String value) {
      StringBuilder sb   = new StringBuilder();

      List<int[]> val = LeastIslandMatcher.match(value, this.filter);

      // Ranges are used as half-open [from, to) pairs in list order; text before, between and
      // after them is copied unchanged.
      int prev = 0;
      for(int i=0; i<val.size(); ++i) {
         int[] js = val.get(i);
         int from = js[0];
         int to = js[1];
         if(prev < from)
            sb.append(value.substring(prev, from));
         sb.append("<span color='#0033cc'><b>");
         sb.append(value.substring(from, to));
         sb.append("</b></span>");
         prev = to;
      }
      if(prev < value.length())
         sb.append(value.substring(prev, value.length()));

      return sb.toString();
   }
}
