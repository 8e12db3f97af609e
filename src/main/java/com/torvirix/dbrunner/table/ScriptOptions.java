package com.torvirix.dbrunner.table;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Settings of an INSERT script.
 */
public class ScriptOptions {

	private String tableName;
	private BiConsumer<Long, Long> rowCounterCallback = (row, rows) -> {
	};
	private BooleanSupplier cancelled = () -> false;

	public String getTableName() {
		return tableName;
	}

	/**
	 * The table the statements insert into, used as written; null takes the name from the
	 * result set.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public BiConsumer<Long, Long> getRowCounterCallback() {
		return rowCounterCallback;
	}

	/**
	 * Told (rows scripted so far, total rows or -1 while unknown) as the script goes on.
	 */
	public void setRowCounterCallback(BiConsumer<Long, Long> rowCounterCallback) {
		this.rowCounterCallback = rowCounterCallback;
	}

	public BooleanSupplier getCancelled() {
		return cancelled;
	}

	/**
	 * Scripting stops at the next row once this says true.
	 */
	public void setCancelled(BooleanSupplier cancelled) {
		this.cancelled = cancelled;
	}
}
