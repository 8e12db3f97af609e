/*
 * Tracks selected column numbers, starting with every column from 1 to numberOfColumns selected;
 * toggle and setSelected change the set, and getSelectedColumns exposes it.
 */
package com.torvirix.filerunner.imports.core;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Keeps track of which columns are selected, using 1-based column numbers.
 *
 */
public class ColumnSelected
{
	private final Set<Integer> columnsSelected;
	
	public ColumnSelected(int numberOfColumns){
		// For 3 columns the set starts as {1, 2, 3}.
		columnsSelected = IntStream.range(1, numberOfColumns+1).boxed().collect(Collectors.toSet());
	}
	
	public void toggle(int colValue){
		assertColumnId(colValue);
		if (columnsSelected.contains(colValue)){
			columnsSelected.remove(colValue);
		}else{
			columnsSelected.add(colValue);
		}
	}

	public void setSelected(int colValue,boolean select){
		assertColumnId(colValue);
		if (select){
			columnsSelected.add(colValue);
		}else{
			columnsSelected.remove(colValue);
		}
	}
	
	public int getSelectedSize(){
		return columnsSelected.size();
	}
	
	public boolean isSelected(int colValue){
		assertColumnId(colValue);
		return columnsSelected.contains(colValue);
	}
	
	/**
	 * Only 0 is rejected here; other values pass unchecked.
	 */
	private void assertColumnId(int colValue){
		if (colValue==0){
			throw new RuntimeException("This column is 1-based");
		}
	}
	
	public Set<Integer> getSelectedColumns(){
		// Returns the live set, so changes made by callers alter the selection.
		return columnsSelected;
	}

}
