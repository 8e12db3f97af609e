/*
 * Holds counts of result sets and rows together with a flag for exceptions; every field is final
 * and set only by the constructor, which checks none of its values.
 */
package com.torvirix.filerunner.view.results;

public class ResultSetData {

	private final int numberOfResultSets;
	private final int numberOfRows;
	private final boolean hadExceptions;
	
	public ResultSetData(int numberOfResultSets, int numberOfRows, boolean hadExceptions){
		this.numberOfResultSets = numberOfResultSets;
		this.numberOfRows = numberOfRows;
		this.hadExceptions = hadExceptions;
	}

	public int getNumberOfResultSets() {
		return numberOfResultSets;
	}

	public int getNumberOfRows() {
		return numberOfRows;
	}

	public boolean isHadExceptions() {
		return hadExceptions;
	}
	
	
}
