/*
 * Holds one column as loaded for a SQL Server object: its name, type text, default, computed
 * definition and collation, plus an int of packed flags. Nullability, auto-increment, persisted,
 * output, the column id and the length of the type's size suffix are each decoded from that int
 * through FlagsEncoder. getQuotedType uses the suffix length to bracket only the type name and
 * keep the size part as it is.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.completion.domain.ISQLColumn;
import com.torvirix.filerunner.completion.domain.SQLObjectUsage;
import com.torvirix.filerunner.completion.domain.SubObjectType;

import java.util.Optional;

public class SQLServerColumn implements ISQLColumn {

	private String name;
	private String dataType;
	/**
	 * Stays null until setUsage is called; getUsage then answers empty.
	 */
	private Optional<SQLObjectUsage> usage;
	private int columnFlags;
	private int constraintsFlags;
	private String defaultValue;
	private String computedDefinition;
	private String collation;
	private short subObjectType;

	public SQLServerColumn(String name, String datatype, int columnFlags, int extendedFlags) {
		this.name = name;
		this.dataType = datatype;
		this.columnFlags = columnFlags;
		this.constraintsFlags = extendedFlags;
	}

	@Override
	public Optional<SQLObjectUsage> getUsage() {
		return this.usage == null ? Optional.empty() : this.usage;
	}

	@Override
	public void setUsage(SQLObjectUsage usage) {
		this.usage = Optional.ofNullable(usage);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getType() {
		return this.dataType;
	}

	public void setCollation(String collation) {
		this.collation = collation;
	}

	public String getCollation() {
		return this.collation;
	}

	/**
	 * The bits read from columnFlags are 1 nullable, 2 auto-increment, 4 persisted and 8 output.
	 */
	@Override
	public boolean isAutoIncrement() {
		return FlagsEncoder.getFlag(columnFlags, 2);
	}

	@Override
	public boolean isNullable() {
		return FlagsEncoder.getFlag(columnFlags, 1);
	}

	@Override
	public boolean isOutput() {
		return FlagsEncoder.getFlag(columnFlags, 8);
	}

	@Override
	public String getUsageId() {
		return String.valueOf(FlagsEncoder.columnId(columnFlags));
	}

	@Override
	public String getQuotedType() {
		// The length counts trailing characters of dataType that form the size suffix. For my
		// type(50) with a length of 4, the result is [my type](50).
		final int length = FlagsEncoder.length(columnFlags);
		if (length == 0) {
			return quoteIfNeeded(dataType);
		}
		final String pre = dataType.substring(0, dataType.length() - length);
		final String post = dataType.substring(dataType.length() - length);
		return new StringBuilder(quoteIfNeeded(pre)).append(post).toString();
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setComputedDefinition(String computedDefinition) {
		this.computedDefinition = computedDefinition;
	}

	@Override
	public String getDefault() {
		return this.defaultValue;
	}

	@Override
	public String getComputedDefinition() {
		return this.computedDefinition;
	}

	@Override
	public SubObjectType getObjectType() {
		return SubObjectType.fromType(this.subObjectType);
	}

	public void setObjectType(SubObjectType subObjectType) {
		this.subObjectType = (short) subObjectType.getType();
	}

	@Override
	public <T> T getCustomProperty(String property) {
		// Only column_id is answered, as an Integer, so callers must ask for a type an Integer can
		// be assigned to; any other name gives null.
		switch (property) {
		case "column_id":
			return (T) Integer.valueOf(FlagsEncoder.columnId(columnFlags));
		default:
		}
		return null;
	}

	@Override
	public <T> T getCustomProperty(String name, T defaultValue) {
		T t = getCustomProperty(name);
		return t == null ? defaultValue : t;
	}

	/**
	 * Names that start with a letter, _ or # and continue with letters, digits, _, #, @ or $ stay
	 * bare; anything else is bracketed, so my type becomes [my type] and an empty string becomes
	 * [].
	 */
	static String quoteIfNeeded(String quote) {
		if (!quote.matches("[A-Za-z_#][A-Za-z0-9_#@$]*") || quote.matches("[0-9]+")) {
			return quotePart(quote);
		}
		return quote;
	}

	static String quotePart(String part) {
		// A ] is doubled inside brackets, so a]b becomes [a]]b].
		return new StringBuilder("[").append(part.replaceAll("\\]", "\\]\\]")).append("]").toString();
	}

	@Override
	public boolean isPersisted() {
		return FlagsEncoder.getFlag(columnFlags, 4);
	}
}
