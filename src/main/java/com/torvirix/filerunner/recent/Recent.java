package com.torvirix.filerunner.recent;

import java.time.LocalDate;

/**
 * The search of the recent files panel: free text and an optional date range.
 */
public class Recent {

	private String filter;
	private LocalDate from;
	private LocalDate to;

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public LocalDate getFrom() {
		return from;
	}

	public void setFrom(LocalDate from) {
		this.from = from;
	}

	public LocalDate getTo() {
		return to;
	}

	public void setTo(LocalDate to) {
		this.to = to;
	}
}
