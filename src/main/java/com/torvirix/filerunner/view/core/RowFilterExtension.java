/*
 * Filters table rows so that only those whose first-column value was admitted by the last
 * filterOut call are shown, and orders those values for display. filterOut must run before the
 * table filters, because include only checks membership in the map it fills. filterOut puts the
 * previously selected value and values with hit counts first, higher counts ahead, up to the
 * limit, then fills any free slots with the other values sorted by fastCompare. Counts build up in
 * hits through hit() and are read by both filterOut and compare.
 */
package com.torvirix.filerunner.view.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.RowFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 Row filter that lets at most "limit" rows through.
 The previously selected element and elements with hits come first (ordered by hit count),
 the remaining slots are filled with the other elements in comparator order.
 */
public class RowFilterExtension<E> extends RowFilter<Object, Number> implements Comparator<E> {
	private final static  Logger LOGGER = LoggerFactory.getLogger(RowFilterExtension.class);

	/**
	 * Maximum number of admitted values; zero admits nothing, and a negative value makes filterOut
	 * throw from Stream.limit.
	 */
	private int limit = 0; 
	/**
	 * Keys are the admitted values; only key membership is read, and every stored value is true.
	 */
	protected final Map<E, Boolean> map = new HashMap<>();

	private E selected;
	/**
	 * Hit counts per value; they are kept across filterOut calls and only grow.
	 */
	private final Map<E, Integer> hits = new HashMap<>();	
	private Comparator<E> comparator;
	
	public RowFilterExtension(int limit, Comparator<E> comparator){
		this.limit = limit;
		this.comparator = comparator;
	}
	public RowFilterExtension(int limit){
		this(limit, null);
	}
	public RowFilterExtension(){
		this(123123123);
	}
	
	public void hit(E listen){
		// The first hit stores 1 and each later hit adds 1, so three calls give 3.
		hits.merge(listen, 1,  (i,j) -> i+j);		
	}
		
	
	@Override
	public boolean include(Entry<? extends Object, ? extends Number> entry) {
		// Only column 0 of the row is checked.
		return map.containsKey(entry.getValue(0));				
	}

	
	public void filterOut(Stream<E> values, E previouslySelected) {
		map.clear();
		selected = previouslySelected;
		
		// Concurrent containers keep the forEach correct if the incoming stream is parallel.
		Map<E, Integer> prio = new ConcurrentHashMap<>();
		List<E> nonPrio = Collections.synchronizedList(new ArrayList<>());

		// #p1. separate prio from non prio
		values.forEach(l -> {
			// Calling equals on each element means a null element throws NullPointerException.
			if(hits.containsKey(l) ||
					l.equals(previouslySelected) ){
				// Example: hits {a=3, b=1}, previouslySelected c, limit 2 gives prio c=MAX_VALUE,
				// a=3, b=1; sorting descending and limiting keeps c and a.
				prio.put(l, l.equals(previouslySelected) ? Integer.MAX_VALUE : hits.get(l));
				}
			else
				nonPrio.add(l);				
				});

		// #p2. add prio first, highest count first, up to limit
		map.putAll(
				prio
				.entrySet()				
				.stream()
				.sorted((e,e2) -> e2.getValue().compareTo(e.getValue()))				
				.limit(limit)				
				.map(l -> l.getKey())
				.collect(Collectors.toMap(k -> k, v -> true))
				);


		// Example: limit 5 with 2 priority values admitted leaves 3 slots for the rest.
		int cntLeft = limit - map.size(); 
		if(cntLeft > 0){
			// #p3. fill the remaining slots with nonprio
			map.putAll(
					nonPrio
					.stream()
					.sorted((this::fastCompare))
					.limit(cntLeft)
					.collect(
							Collectors.toMap(k -> k, v -> true, (a,b) -> {LOGGER.error("Found dups between: {} and {}",a,b); return a;} )
							)
					);
		}
	}	

	public int getFilteredCount(){
		return map.keySet().size();
	}
	
	
	/**
	 * Ignores hit counts, because it only sorts values without hits; puts the selected value
	 * first, then uses the comparator, then natural order or toString.
	 */
	public int fastCompare(E o1, E o2) {
		if(o1.equals(selected))
			return -1;
		if(o2.equals(selected))
			return 1;
				
		
		if(comparator != null){
			int comp = comparator.compare(o1,o2);
			if(comp != 0)
				return comp;
		}
		
		// Falls back to natural order when o1 is Comparable, otherwise to lexical comparison of
		// toString.
		return o1 instanceof Comparable ? ((Comparable<E>)o1).compareTo(o2) : o1.toString().compareTo(o2.toString());
		};
		

	@Override
	public int compare(E o1, E o2) {
		// Same order that filterOut produces: selected value, then values with hits, then the
		// comparator and natural-order tie-break.
		if(o1.equals(selected))
			return -1;
		if(o2.equals(selected))
			return 1;
		
		
		Integer count1 = hits.get(o1);
		Integer count2 = hits.get(o2);
		// Higher counts sort first: counts 5 and 2 give 2.compareTo(5), which is negative, so o1
		// comes first. Equal counts return 0 without consulting the comparator.
		if(count1 != null){
			if(count2 == null)
			return -1;
			else
			return count2.compareTo(count1);
		}
		
		// count1 == null
		if(count2 != null)
		return 1;
		
		
		
		if(comparator != null){
			int comp = comparator.compare(o1,o2);
			if(comp != 0)
				return comp;
		}
		return o1 instanceof Comparable ? ((Comparable<E>)o1).compareTo(o2) : o1.toString().compareTo(o2.toString());
	}


}
