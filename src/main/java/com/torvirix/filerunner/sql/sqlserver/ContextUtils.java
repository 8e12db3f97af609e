/*
 * Renders a SQLObject as SQL Server DDL text. getObject writes a CREATE TABLE statement with
 * aligned columns, an inline primary key constraint and an ON clause for the table's filegroup or
 * partition scheme. It then passes the same StringBuilder to getIndexes, which appends a CREATE
 * INDEX statement for each remaining index. Both paths share getIndexOptions for the WITH clause
 * and quoteIfNeeded/quotePart for identifiers. Most storage details come from index custom
 * properties such as fGroup, partitionScheme, partitionColumns, index_id and type, while getType
 * supplies each column's type text.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.completion.domain.ISQLColumn;
import com.torvirix.filerunner.completion.domain.SQLIndex;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLSubObject;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseContext;
import com.siggemannen.core.MapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContextUtils {
	/**
	 * Tab stop width passed to StringUtils.tabify when getObject aligns column names and types.
	 */
	public static final int TAB_SIZE = 8;

	/**
	 * Returns the identifier unchanged when it starts with a letter, underscore or # and continues
	 * only with letters, digits, _, #, @ or $; anything else is bracket-quoted, so OrderId stays
	 * as is while "Order Id" becomes [Order Id].
	 */
	static String quoteIfNeeded(String quote) {
		if (quote.matches("[A-Za-z_#][A-Za-z0-9_#@$]*") && !quote.matches("[0-9]+")) {
			return quote;
		}
		return quotePart(quote);
	}

	/**
	 * Wraps the part in square brackets and doubles every closing bracket inside it so the bracket
	 * cannot end the quoted name early, e.g. a]b becomes [a]]b].
	 */
	static String quotePart(String part) {
		return "[" + part.replaceAll("\\]", "\\]\\]") + "]";
	}

	/**
	 * Builds the whole script in one StringBuilder: the column list, then the primary key
	 * constraint inside the same parentheses, then the table's ON clause after the closing
	 * parenthesis, and finally the non-primary indexes through getIndexes.
	 */
	public static String getObject(final SQLObject object, DatabaseContext context) {
		final String lineSep = System.lineSeparator();
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(context.getQuotedName(object)).append(" (").append(lineSep);
		// Longest quoted column name and longest type text, in characters, so every column gets
		// the same field widths.
		int maxTabs = StringUtils.maxLength(object.getColumns().stream().map(c -> ContextUtils.quoteIfNeeded(c.getName())));
		int maxTabsType = StringUtils.maxLength(object.getColumns().stream().map(c -> ContextUtils.getType(c)));
		// Field widths in tab stops are one more than the whole tabs the longest entry fills, e.g.
		// a longest name of 13 characters gives 13 / 8 + 1 = 2, while one of 16 gives 3.
		final int tabify = maxTabs / TAB_SIZE + 1;
		final int typeTabify = (maxTabsType / TAB_SIZE) + 1;
		// Gather columns
		for (int col = 0; col < object.getColumns().size(); col++) {
			// Every column after the first starts a new line with a leading comma, so no trailing
			// comma is left before the closing parenthesis.
			if (col > 0) {
				sb.append(lineSep).append(",");
			}
			sb.append("\t");
			ISQLColumn column = object.getColumns().get(col);
			sb.append(StringUtils.tabify(ContextUtils.quoteIfNeeded(column.getName()), tabify, TAB_SIZE));
			sb.append(StringUtils.tabify(getType(column), typeTabify, TAB_SIZE));
			// Collation is read from a custom property on the column and appended only when
			// present.
			String collation = (String) column.getCustomProperty("COLUMN_COLLATION");
			if (collation != null) {
				sb.append(" COLLATE ").append(collation);
			}
			// NOT NULL is never written for computed columns, whose type field already holds their
			// AS expression from getType.
			if (column.getComputedDefinition() == null && !column.isNullable()) {
				sb.append(" NOT NULL");
			}
			String defaultC = column.getDefault();
			if (defaultC != null) {
				sb.append(" DEFAULT ").append(defaultC);
			}
			if (column.isAutoIncrement()) {
				sb.append(" IDENTITY");
			}
		}

		// Table storage starts at the PRIMARY filegroup; a clustered index or the index_id 0 entry
		// replaces it with its own filegroup and partition scheme, the last such index in the list
		// winning, and a null fGroup there clears the filegroup entirely.
		String fileGroupForTable = "PRIMARY";// Default
		String partitionSchemeForTable = null;
		String partitionColumnForTable = "";
		for (int i = 0; i < object.getIndexes().size(); i++) {
			SQLIndex index = object.getIndexes().get(i);
			Map<String, Object> props = index.getCustomProperties();
			if (props == null) {
				props = Collections.emptyMap();
			}
			String fGroup = (String) props.get("fGroup");
			String partitionScheme = (String) props.get("partitionScheme");
			if (index.isClustered() || (Integer) props.get("index_id") == 0) {
				fileGroupForTable = fGroup;
				partitionSchemeForTable = partitionScheme;
				List<SQLSubObject> partitionColumns = (List<SQLSubObject>) props.get("partitionColumns");
				if (partitionColumns != null) {
					// Partition columns are sorted in place by partition_ordinal, then joined into
					// a comma list such as RegionId,OrderDate.
					Collections.sort(partitionColumns, Comparator.comparing((pk) -> ((Integer) pk.getCustomProperties().get().get("partition_ordinal"))));
					for (int j = 0; j < partitionColumns.size(); j++) {
						SQLSubObject colz = partitionColumns.get(j);
						if (j > 0) {
							partitionColumnForTable += ",";
						}
						partitionColumnForTable += ContextUtils.quoteIfNeeded(colz.getName());
					}
				}
			}
			// The primary key is written as a CONSTRAINT inside the CREATE TABLE column list with
			// each key column on its own line, which is why getIndexes skips primary indexes.
			if (index.isPrimary()) {
				sb.append(lineSep).append(",");
				sb.append("\tCONSTRAINT ").append(ContextUtils.quoteIfNeeded(index.getName())).append(" PRIMARY KEY ")
						.append(index.isClustered() ? "CLUSTERED" : "NONCLUSTERED").append("(");
				for (int j = 0; j < index.getColumns().size(); j++) {
					sb.append(lineSep);
					SQLSubObject col = index.getColumns().get(j);
					if (j > 0) {
						sb.append(",");
					}
					sb.append("\t").append(ContextUtils.quoteIfNeeded(col.getName()));
				}
				partitionScheme = (String) props.get("partitionScheme");
				String partitionCols = "";
				if (partitionScheme != null) {
					List<SQLSubObject> partitionColumns = (List<SQLSubObject>) props.get("partitionColumns");
					for (int j = 0; j < partitionColumns.size(); j++) {
						SQLSubObject colz = partitionColumns.get(j);
						if (j > 0) {
							partitionCols += ",";
						}
						partitionCols += ContextUtils.quoteIfNeeded(colz.getName());
					}
				}
				sb.append(")");
				String s = getIndexOptions(index);
				if (s != null) {
					sb.append(s);
				}
				// The key's ON clause prefers its partition scheme with that index's partition
				// columns in stored order; the plain filegroup form is only written for a
				// SQLServerDatabaseContext.
				if (partitionScheme != null || (fGroup != null && context instanceof SQLServerDatabaseContext)) {
					sb.append(" ON ").append(partitionScheme != null ? quotePart(partitionScheme) + "(" + partitionCols + ")" : quotePart(fGroup));
				}
			}
		}
		sb.append(lineSep).append(")");
		// The table follows the same precedence: a partition scheme gives e.g. ON
		// [ps_date](OrderDate), otherwise a SQL Server context gets ON [PRIMARY] or the filegroup
		// of the clustered index.
		if (partitionSchemeForTable != null || (fileGroupForTable != null && context instanceof SQLServerDatabaseContext)) {
			sb.append(" ON ").append(partitionSchemeForTable != null ? quotePart(partitionSchemeForTable) + "(" + partitionColumnForTable + ")" : quotePart(fileGroupForTable));
		}
		// Secondary indexes are appended to the same builder after the CREATE TABLE statement.
		ContextUtils.getIndexes(sb, object, true, context);

		return sb.toString();
	}

	/**
	 * Unchecked lookup of one custom property that returns null when the index has no property map
	 * or no such key; the caller fixes the type by its cast.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getValue(SQLIndex index, String value) {
		Map<String, Object> customProperties = index.getCustomProperties();
		if (customProperties == null) {
			return null;
		}
		final Object o = customProperties.get(value);
		return (T) o;
	}

	/**
	 * Builds an option suffix such as " WITH (ALLOW_ROW_LOCKS = ON, FILLFACTOR = 80)", or returns
	 * null when no option applies; spatial indexes get a USING prefix before WITH.
	 */
	private static String getIndexOptions(SQLIndex index) {
		// Keyword names for the padding and lock options, looked up by their custom property keys.
		Map<String, String> indexProps = new MapBuilder("padded", "PAD_INDEX")
				.append("allowRowLocks", "ALLOW_ROW_LOCKS")
				.append("allowPageLocks", "ALLOW_PAGE_LOCKS")
				.append("compression", "DATA_COMPRESSION")
				.append("fillFactor", "FILLFACTOR")
				.build();
		List<String> strings = new ArrayList<>();
		Map<String, Object> customProperties = index.getCustomProperties();
		// An index without custom properties counts as type 0; getValue then finds nothing either,
		// so the method returns null.
		Integer type = customProperties != null ? (Integer) customProperties.get("type") : 0;
		String pre = "";
		// Type 4 adds spatial settings from custom properties: the USING scheme, bounding box,
		// four grid levels and cells per object.
		if (type.equals(4)) {
			String scheme = (String) customProperties.get("scheme");
			Integer bounding_box_xmin = (Integer) customProperties.get("bounding_box_xmin");
			Integer bounding_box_ymin = (Integer) customProperties.get("bounding_box_ymin");
			Integer bounding_box_xmax = (Integer) customProperties.get("bounding_box_xmax");
			Integer bounding_box_ymax = (Integer) customProperties.get("bounding_box_ymax");
			String level_1_grid_desc = (String) customProperties.get("level_1_grid_desc");
			String level_2_grid_desc = (String) customProperties.get("level_2_grid_desc");
			String level_3_grid_desc = (String) customProperties.get("level_3_grid_desc");
			String level_4_grid_desc = (String) customProperties.get("level_4_grid_desc");
			Integer cells_per_object = (Integer) customProperties.get("cells_per_object");
			pre = "USING " + scheme;
			if (bounding_box_ymin != null) {
				strings.add("BOUNDING_BOX = (" + bounding_box_xmin + "," + bounding_box_ymin + ", " + bounding_box_xmax + "," + bounding_box_ymax + ")");
			}
			if (level_1_grid_desc != null) {
				strings.add("GRIDS = (LEVEL_1 = " + level_1_grid_desc + ", LEVEL_2 = " + level_2_grid_desc + ", LEVEL_3 = " + level_3_grid_desc + ", LEVEL_4 = " + level_4_grid_desc + ")");
			}
			if (cells_per_object != null) {
				strings.add("CELLS_PER_OBJECT = " + cells_per_object);
			}
		}

		// Padding is written only when ON, the lock options in both states, and a fill factor of 0
		// is left out.
		if (!(type.equals(5) || type.equals(6))) {
			// Columnstore indexes get none of these options
			Boolean p = (Boolean) getValue(index, "padded");
			if (p != null && p) {
				strings.add(indexProps.get("padded") + " = ON");
			}
			p = (Boolean) getValue(index, "allowRowLocks");
			if (p != null) {
				strings.add(indexProps.get("allowRowLocks") + " = " + (p ? "ON" : "OFF"));
			}
			p = (Boolean) getValue(index, "allowPageLocks");
			if (p != null) {
				strings.add(indexProps.get("allowPageLocks") + " = " + (p ? "ON" : "OFF"));
			}
			Integer ff = (Integer) getValue(index, "fillFactor");
			if (ff != null) {
				if (!ff.equals(0)) {
					strings.add("FILLFACTOR = " + ff);
				}
			}
		}

		// for convert ints to text information:
		// select data_compression_desc from sys.partitions for a specific index!!
		Integer compression = (Integer) getValue(index, "compression");
		// Compression codes 1 to 4 map to ROW, PAGE, COLUMNSTORE and COLUMNSTORE_ARCHIVE; a null
		// or 0 code writes no compression option.
		if (compression != null && compression > 0) {
			String dc = "DATA_COMPRESSION = ";

			switch (compression) {
				case 1:
					dc += "ROW";
					break;
				case 2:
					dc += "PAGE";
					break;
				case 3:
					dc += "COLUMNSTORE";
					break;
				case 4:
					dc += "COLUMNSTORE_ARCHIVE";
					break;
				default:
					dc += "UNKNOWN??";
					break;

			}
			strings.add(dc);
		}
		// All collected options are joined with ", " inside one WITH clause placed after the USING
		// prefix, if any.
		if (strings.size() > 0) {
			StringBuilder ss = new StringBuilder(pre).append(" WITH (");
			for (int i = 0; i < strings.size(); i++) {
				if (i > 0) {
					ss.append(", ");
				}
				ss.append(strings.get(i));
			}
			ss.append(")");
			return ss.toString();
		}

		return null;
	}

	/**
	 * Appends one CREATE INDEX statement per index, separated by blank lines, and returns the same
	 * builder; primary keys and index_id 0 entries are skipped because getObject already wrote
	 * them.
	 */
	public static StringBuilder getIndexes(StringBuilder sb, SQLObject object, boolean excludeMainIndex, DatabaseContext context) {
		final String lineSep = System.lineSeparator();
		for (int i = 0; i < object.getIndexes().size(); i++) {
			SQLIndex index = object.getIndexes().get(i);
			if (!index.isPrimary() && (Integer) index.getCustomProperties().get("index_id") != 0) {
				String fGroup = (String) index.getCustomProperties().get("fGroup");

				sb.append(lineSep).append(lineSep);
				sb.append("CREATE");
				if (index.isUnique()) {
					sb.append(" UNIQUE");
				}
				// The type decides the index kind: 4 is written as SPATIAL, and 5 and 6 get
				// COLUMNSTORE after CLUSTERED or NONCLUSTERED.
				int type = (Integer) index.getCustomProperties().get("type");
				// 5 and 6 are columnstore indexes (according to type_desc)

				// Spatial index?
				if (type == 4) {
					sb.append(" SPATIAL ");
				} else {
					sb.append(index.isClustered() ? " CLUSTERED" : " NONCLUSTERED");
				}
				if (type == 5 || type == 6) {
					sb.append(" COLUMNSTORE");
				}
				sb.append(" INDEX ").append(ContextUtils.quoteIfNeeded(index.getName())).append(" ON ").append(context.getQuotedName(object));
				// Every other type lists its key columns one per line, adding DESC when the
				// column's descending property is true; a missing property means ascending.
				if(type != 5) {
					// Clustered columnstore indexes get no column list
					sb.append(" ( ");
					for (int z = 0; z < index.getColumns().size(); z++) {
						SQLSubObject col = index.getColumns().get(z);
						sb.append(lineSep);
						if (z > 0) {
							sb.append(",");
						}
						sb.append("\t").append(ContextUtils.quoteIfNeeded(col.getName()));
						if ((Boolean) col.getCustomProperties().map(f -> f.get("descending")).orElse(false)) {
							sb.append(" DESC");
						}
					}
					sb.append(lineSep).append(")");
				}

				// INCLUDE opens at the first included column and closes after the last, so a
				// single included column opens and closes in one pass and none writes nothing.
				for (int inc = 0; inc < index.getIncludeColumns().size(); inc++) {
					if (inc == 0) {
						sb.append("\t").append("INCLUDE (").append(lineSep);
					} else {
						sb.append(lineSep).append(",");
					}
					sb.append("\t").append(ContextUtils.quoteIfNeeded(index.getIncludeColumns().get(inc).getName()));
					if (inc + 1 == index.getIncludeColumns().size()) {
						sb.append(lineSep).append(")");
					}
				}
				// The filter text is appended verbatim after WHERE.
				sb.append(index.getCustomProperties().get("filter") != null ? " WHERE " + index.getCustomProperties().get("filter") : "");
				String options = getIndexOptions(index);
				if (options != null) {
					sb.append(options);
				}
				String partitionScheme = (String) index.getCustomProperties().get("partitionScheme");
				String partitionCols = "";
				// The storage clause is written only for SQL Server contexts: a partition scheme
				// with its columns wins over the filegroup, and with neither set nothing is
				// written.
				if (context instanceof SQLServerDatabaseContext) {
					if (partitionScheme != null) {
						List<SQLSubObject> partitionColumns = (List<SQLSubObject>) index.getCustomProperties().get("partitionColumns");
						for (int j = 0; j < partitionColumns.size(); j++) {
							SQLSubObject colz = partitionColumns.get(j);
							if (j > 0) {
								partitionCols += ",";
							}
							partitionCols += ContextUtils.quoteIfNeeded(colz.getName());
						}
						sb.append(" ON ").append(quotePart(partitionScheme) + "(" + partitionCols + ")");
					} else if (fGroup != null) {
						sb.append(" ON ").append(quotePart(fGroup));
					}
				}
			}
		}
		return sb;
	}

	/**
	 * Returns the column's declared type, or for computed columns " AS <expression>", plus
	 * PERSISTED when set, which getObject places in the type field.
	 */
	public static String getType(ISQLColumn column) {
		StringBuilder sb = new StringBuilder();
		if (column.getComputedDefinition() != null) {
			sb.append(" AS ");
			sb.append(column.getComputedDefinition());
			if (column.isPersisted()) {
				sb.append(" PERSISTED");
			}
			return sb.toString();
		}
		return column.getType();
	}

}
