/*
 * Loads a whole JDBC result set into typed per-column storage handlers and exposes it as a
 * read-only Swing table model, together with its own column model and row selection model. The
 * constructor reads only the metadata. For each column it creates a table column, type tag, native
 * type name, precision, scale, nullability entry, number formatter and storage handler, all at the
 * same zero-based index. process must be called next to pull every row into the handlers, close
 * the result set and size each column from sampled rows. getValueAt and getValueForDisplay convert
 * values by the column's type tag. close releases the storage but waits while AddRef/Release
 * references are still held.
 */
package com.torvirix.filerunner.view.results;

import com.microsoft.sqlserver.jdbc.SQLServerResultSet;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.results.storage.AColumnHandler;
import com.torvirix.filerunner.view.results.storage.DateTimeOffsetColumnHandler;
import com.torvirix.filerunner.view.results.storage.DoubleColumnHandler;
import com.torvirix.filerunner.view.results.storage.IntColumnHandler;
import com.torvirix.filerunner.view.results.storage.LongColumnHandler;
import com.torvirix.filerunner.view.results.storage.ObjectColumnHandler;
import com.torvirix.filerunner.view.results.storage.StringColumnHandler;
import com.torvirix.filerunner.view.results.storage.TimeStampColumnHandler;
import com.siggemannen.core.ListUtils;
import com.siggemannen.view.SerializableTableModel;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableColumnModel;

import microsoft.sql.DateTimeOffset;

import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.jdesktop.swingx.table.DefaultTableColumnModelExt;
import org.jdesktop.swingx.table.TableColumnExt;

public class ResultSetTableModel extends SerializableTableModel implements IResultSetTable, Serializable {

    /**
     * Random identifier made once per instance and returned by getIdentifier.
     */
    private final String UUID = java.util.UUID.randomUUID().toString();
    /**
     * Type tag for each column, used to choose a handler cast when loading and a conversion when
     * reading; process later turns SQLBOOLEAN entries into SQLINTEGER.
     */
    private final List<FieldType> columnClass = new ArrayList<>();
    private final List<String> columnNativeType = new ArrayList<>();
    /**
     * Per-column scale from the metadata. It is null for the floating and money types, so those
     * columns get no fixed-scale formatter.
     */
    private final List<Integer> scales = new ArrayList<>();
    private final List<Integer> sizes = new ArrayList<>();
    /**
     * Column index to nullability: FALSE for "no nulls", TRUE for "nullable", null for any other
     * metadata answer such as unknown.
     */
    private final Map<Integer, Boolean> nullable = new HashMap<>();
    private transient RowSorter sorter;
    private final transient DefaultTableColumnModelExt tcl = new DefaultTableColumnModelExt();
    private final transient ListSelectionModel lsm = new DefaultListSelectionModel();
    /**
     * One formatter per column, null where the scale is null or not positive; filled at the end of
     * the constructor.
     */
    private final transient List<DecimalFormat> formats = new ArrayList<>();
    /**
     * Pools short strings during process so equal values share one instance; the keys are weakly
     * held and the map is emptied after loading.
     */
    private final transient Map<String, String> stringMap = new WeakHashMap<>();
    /**
     * Sum of the handlers' byte sizes, computed once after all rows are loaded.
     */
    private transient double size = 0;
    /**
     * One storage handler per column, in column order; its concrete class must match the column's
     * type tag because process and the prototype pass cast to it.
     */
    protected final transient List<AColumnHandler> DATA = new ArrayList<>();
    private List<String> columns;
    /**
     * Count of outstanding AddRef calls; while it is above zero, close only records the request.
     */
    private final AtomicInteger m_ref = new AtomicInteger(0);
    private boolean closed;
    /**
     * Sort keys last applied by setSorting, used to detect no-op calls and to turn off columns
     * that drop out.
     */
    private final transient List<RowSorter.SortKey> keys = new ArrayList<>();
    /**
     * Fallback formatter with up to 16 fraction digits, for fractional doubles whose column has no
     * positive scale.
     */
    private final transient DecimalFormat DOUBLE_FORMATTER = createDecimalFormat(16);
    private final transient Map<Integer, DecimalFormat> FORMATTER_CACHE = new HashMap<>();
    private final transient Map<Integer, Map<Integer, Object>> GEO_CACHE = new HashMap<>();

    private int cols = 0;

    /**
     * Reads only the metadata; no rows are consumed here. JDBC indexes are one-based, so every
     * metadata call uses i + 1 while the lists are filled at index i. With zero columns it returns
     * at once, leaving every list empty and columns unset.
     */
    public ResultSetTableModel(final ResultSet rs, SQLOptions sqlOptions) throws SQLException {
        if(rs == null) {
            throw new IllegalArgumentException("Resultset cannot be null");
        }
        ResultSetMetaData md = rs.getMetaData();
        cols = md.getColumnCount();
        if(cols == 0) {
            return;
        }
        ResultSetTableRenderer renderer = new ResultSetTableRenderer(this);
        columns = new ArrayList<>(cols);
        for(int i = 0; i < cols; i++) {
            String name = md.getColumnLabel(i + 1);
            // An empty label becomes a positional name, e.g. the third unlabeled column is shown
            // as "(column 3)".
            if(name.length() == 0) {
                name = "(column " + (i + 1) + ")";
            }
            columns.add(name);
            TableColumnExt tableColumn = new TableColumnExt(i);
            // The spaces pad the header text, while the identifier keeps the bare name.
            tableColumn.setHeaderValue("  " + name + "  ");
            tableColumn.setCellRenderer(renderer);
            tableColumn.setIdentifier(name);
            tcl.addColumn(tableColumn);
            int nullable = md.isNullable(i + 1);
            this.nullable.put(i, nullable == 0 ? Boolean.FALSE : nullable == 1 ? Boolean.TRUE : null);
            sizes.add(md.getPrecision(i + 1));
            int columnType = md.getColumnType(i + 1);

            String nativeDatatype = md.getColumnTypeName(i + 1).toUpperCase();
            // Matching on the native name sends XML columns to the XML branch whatever numeric
            // type code the driver reported.
            if(nativeDatatype.equalsIgnoreCase("xml")) {
                columnType = Types.SQLXML;
            }
            columnNativeType.add(nativeDatatype);

            // Each case adds exactly one entry to columnClass, scales and DATA, keeping them
            // aligned with columns.
            switch(columnType) {
                case Types.SQLXML:
                    columnClass.add(FieldType.SQLXMLSTRING);
                    scales.add(md.getScale(i + 1));
                    // XML gets its own string handler with a smaller numeric argument than the
                    // general string branch.
                    DATA.add(new StringColumnHandler(100000L));
                    break;
                case -157: //geometry
                    columnClass.add(FieldType.SQLGEOMETRY);
                    scales.add(md.getScale(i + 1));
                    DATA.add(new ObjectColumnHandler(GeometryHolder.class));
                    break;
                case -158: //geography
                    columnClass.add(FieldType.SQLGEOGRAPHY);
                    scales.add(md.getScale(i + 1));
                    DATA.add(new ObjectColumnHandler(GeometryHolder.class));
                    break;
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    columnClass.add(FieldType.SQLINTEGER);
                    scales.add(md.getScale(i + 1));
                    DATA.add(new IntColumnHandler());
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    columnClass.add(FieldType.SQLFLOAT);
                    scales.add(md.getScale(i + 1));
                    DATA.add(new DoubleColumnHandler());
                    break;
                case Types.DATE:
                case Types.TIMESTAMP:
                case Types.TIME:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                case Types.TIME_WITH_TIMEZONE:
                    columnClass.add(FieldType.SQLDATE);
                    scales.add(md.getScale(i + 1));
                    DATA.add(new TimeStampColumnHandler());
                    break;
                case -155: //datetimeoffset
                    columnClass.add(FieldType.SQLDATEWITHZONE);
                    scales.add(md.getScale(i + 1));
                    DATA.add(new DateTimeOffsetColumnHandler());
                    break;
                case Types.BIGINT:
                    columnClass.add(FieldType.SQLLONG);
                    scales.add(md.getScale(i + 1));
                    DATA.add(new LongColumnHandler());
                    break;
                case Types.DOUBLE:
                case Types.REAL:
                case Types.FLOAT:
                case -148: //money
                case -146: //smallmoney
                    columnClass.add(FieldType.SQLFLOAT);
                    scales.add(null);
                    DATA.add(new DoubleColumnHandler());
                    break;
                case Types.BOOLEAN:
                case Types.BIT:
                    columnClass.add(FieldType.SQLBOOLEAN);
                    scales.add(md.getScale(i + 1));
                    DATA.add(new IntColumnHandler());
                    break;
                // default sits before the string cases, so any type code not listed elsewhere is
                // stored and shown as a string.
                default:
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.NCLOB:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                case Types.BLOB:
                case Types.OTHER:
                case Types.NULL:
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case -156: //sql_variant
                case -145: //uniqueidentifier
                    columnClass.add(FieldType.SQLSTRING);
                    scales.add(md.getScale(i + 1));
                    DATA.add(new StringColumnHandler(10000000));
                    break;
            }
        }
        // Builds one formatter per column in the same order. For example, scale 2 gives the
        // pattern "#.##", while a null or zero scale stores null.
        scales.stream().forEachOrdered(scale -> {
            DecimalFormat df = null;
            if(scale != null && scale > 0) {
                df = createDecimalFormat(scale);
            }
            formats.add(df);
        });
    }

    /**
     * Consumes the result set to the end unless cancelled, then closes it through
     * postProcessResultSet and computes each column's sizing prototype and tooltip. It is meant to
     * be called once after the constructor, since rows are appended to the existing handlers.
     */
    public void process(final ResultSet rs, SQLOptions sqlOptions, Consumer<Long> rowConsumer) throws SQLException {

        long counter = 0;
        while(rs.next()) {
            // Post-increment means the check sees the old count. On the 500th, 1000th and so on
            // fetched row, the cancel flag is read, and if it is set the loop stops before that
            // row is stored.
            if(counter++ % 500 == 499 && sqlOptions.isCancelled()) {
                break;
            }
            // After the increment, the counter equals the number of rows fetched so far, so
            // progress is reported after rows 10000, 20000 and so on.
            if(counter % 10000 == 0) {
                rowConsumer.accept(counter);
            }
            // Loop index is one-based for the JDBC getters; list lookups subtract one.
            for(int i = 1; i <= cols; i++) {
                switch(columnClass.get(i - 1)) {
                    case SQLINTEGER:
                        ((IntColumnHandler) DATA.get(i - 1)).addRow(rs.getInt(i), rs.wasNull());
                        break;
                    // Covers DECIMAL and NUMERIC as well as the floating and money codes, so exact
                    // decimals are stored as double.
                    case SQLFLOAT:
                        ((DoubleColumnHandler) DATA.get(i - 1)).addRow(rs.getDouble(i), rs.wasNull());
                        break;
                    case SQLDATE:
                        ((TimeStampColumnHandler) DATA.get(i - 1)).addTimeRow(TimeStampWrapperHandler.get(rs, i));
                        break;
                    case SQLXMLSTRING:
                    case SQLSTRING:
                        String s = rs.getString(i);
                        // short strings are interned through the map to share repeated values
                        ((StringColumnHandler) DATA.get(i - 1)).addRow(
                                s != null && s.length() <= 30 ? stringMap.computeIfAbsent(s, e -> e) : s);
                        break;
                    case SQLDATEWITHZONE:
                        ((DateTimeOffsetColumnHandler) DATA.get(i - 1)).addRow(((SQLServerResultSet) rs).getDateTimeOffset(i));
                        break;
                    case SQLLONG:
                        ((LongColumnHandler) DATA.get(i - 1)).addRow(rs.getLong(i), rs.wasNull());
                        break;
                    case SQLBOOLEAN:
                        ((IntColumnHandler) DATA.get(i - 1)).addRow(rs.getBoolean(i) ? 1 : 0, rs.wasNull());
                        break;
                    case SQLGEOMETRY:
                    case SQLGEOGRAPHY:
                        byte[] bytes = rs.getBytes(i);
                        ((ObjectColumnHandler) DATA.get(i - 1)).addRow(bytes == null ? null : new GeometryHolder(bytes, columnClass.get(i - 1), "MSSQL"));
                        break;
                    default:
                        throw new RuntimeException("Unknown SQL-type " + columnClass.get(i) + " detected while fetching column value");
                }
            }
        }
        // Closing happens through this overridable hook, after all rows are read and before
        // sizing.
        postProcessResultSet(rs);
        stringMap.clear();
        for (AColumnHandler handler : DATA) {
            // Trimming before summing makes size reflect the final storage.
            handler.trimToSize();
            size += handler.getByteSize();
        }
        // Sizing pass: for each column, sample up to the first 20 rows and pick a prototype value
        // that the table uses to set the column's width. All handlers hold the same row count, so
        // column 0's count bounds the loop.
        for(int i = 0; i < tcl.getColumnCount(); i++) {
            int maxValueI = 0;
            long maxValueL = 0;
            double maxValueF = 0;
            String maxValueS = "";
            String timestampValue = "";
            String geo = "";
            Timestamp maxValueTs = new Timestamp(1);
            FieldType ft = columnClass.get(i);
            // The boolean tag is replaced permanently, so after process getFieldType and
            // getColumnClass report these columns as integers.
            if(ft == FieldType.SQLBOOLEAN) {
                columnClass.set(i, FieldType.SQLINTEGER);
                ft = FieldType.SQLINTEGER;
            }
            header:
            for(int j = 0; j < Math.min(DATA.get(0).getRowCount(), 20); j++) {
                switch(ft) {
                    // Keeps the value with the longest decimal text; equal lengths keep the
                    // earlier one. For example, for 7, -12 and 305, starting from "0" (length 1),
                    // -12 wins at length 3 and 305 does not replace it.
                    case SQLINTEGER:
                    case SQLBOOLEAN:
                        Integer iValue = ((IntColumnHandler) DATA.get(i)).getRowValue(j);
                        if(iValue != null) {
                            int newLength = String.valueOf(iValue).length();
                            if(String.valueOf(maxValueI).length() < newLength) {
                                maxValueI = iValue;
                            }
                        }
                        break;
                    case SQLLONG:
                        Long lValue = ((LongColumnHandler) DATA.get(i)).getRowValue(j);
                        if(lValue != null) {
                            int newLength = String.valueOf(lValue).length();
                            if(String.valueOf(maxValueL).length() < newLength) {
                                maxValueL = lValue;
                            }
                        }
                        break;
                    case SQLFLOAT:
                        Double f = ((DoubleColumnHandler) DATA.get(i)).getRowValue(j);
                        if(f != null) {

                            int newLength = String.valueOf(f).length();
                            if(String.valueOf(maxValueF).length() < newLength) {
                                maxValueF = f;
                            }
                        }
                        break;
                    // Keeps the longest string. Once a value over 65 characters is seen, its first
                    // 65 characters become the prototype and sampling stops, which caps the width.
                    case SQLSTRING:
                    case SQLXMLSTRING:
                        String val = ((StringColumnHandler) DATA.get(i)).getRowValue(j);
                        if(val != null) {
                            int newLength = val.length();
                            if(maxValueS.length() < newLength) {
                                if(newLength > 65) {
                                    maxValueS = val.substring(0, 65);
                                    break header;
                                } else {
                                    maxValueS = val;
                                }
                            }
                        }
                        break;
                    case SQLDATE:
                    case SQLDATEWITHZONE:
                        // Dates prefer the first sampled value that has a nonzero time of day,
                        // since that renders wider, and stop at it. If none is found, the zoned
                        // prototype stays the 1 ms timestamp and the plain one stays an empty
                        // string.
                        Timestamp ts;
                        if(ft == FieldType.SQLDATEWITHZONE) {
                            DateTimeOffset ds = ((DateTimeOffsetColumnHandler) DATA.get(i)).getRowValue(j);
                            if(ds == null) {
                                break;
                            }
                            ts = ds.getTimestamp();
                            if(containsTimeInfo(ts)) {
                                maxValueTs = ts;
                                break header;
                            }
                        } else {
                            Object o = ((TimeStampColumnHandler) DATA.get(i)).getRowValue(j);
                            if(o == null) {
                                break;
                            }
                            if(TimeStampWrapperHandler.containsTimeInfo(o)) {
                                timestampValue = TimeStampWrapperHandler.getValue(o);
                                break header;
                            }
                        }
                        break;
                    case SQLGEOMETRY:
                    // Takes the last non-null WKT text seen. Text over 65 characters is replaced
                    // by 65 repeated characters, so the width is capped the same way as strings.
                    case SQLGEOGRAPHY:
                        GeometryHolder ixValue = (GeometryHolder) ((ObjectColumnHandler) DATA.get(i)).getRowValue(j);
                        if(ixValue != null) {
                            if(ixValue.getWkt() != null) {
                                if(ixValue.getWkt().length() > 65) {
                                    geo = StringUtils.repeat("5", 65);
                                } else {
                                    geo = ixValue.getWkt();
                                }
                            }
                        }
                        break;
                }
            }
            TableColumnExt tc = tcl.getColumnExt(i);
            switch(ft) {
                case SQLINTEGER:
                case SQLBOOLEAN:
                    tc.setPrototypeValue(maxValueI);
                    break;
                case SQLLONG:
                    tc.setPrototypeValue(maxValueL);
                    break;
                case SQLFLOAT:
                    tc.setPrototypeValue(maxValueF);
                    break;
                case SQLDATEWITHZONE:
                    tc.setPrototypeValue(maxValueTs);
                    break;
                case SQLDATE:
                    tc.setPrototypeValue(timestampValue);
                    break;
                case SQLGEOMETRY:
                case SQLGEOGRAPHY:
                    tc.setPrototypeValue(geo);
                    break;
                default:
                    // String and XML prototypes get one extra character appended, which widens the
                    // column slightly past the longest sampled value.
                    tc.setPrototypeValue(maxValueS + "u");
                    break;
            }
            // The tooltip shows the native type with size and scale, as built by getColumnType.
            tc.setToolTipText(getColumnType(i));
        }
    }

    /**
     * Returns null when the driver reported the nullability as unknown, and also for a column
     * index not in the map.
     */
    public Boolean isNullable(int column) {
        return nullable.get(column);
    }

    /**
     * Called once by process after the last row; subclasses can override it to do something other
     * than closing the result set.
     */
    protected void postProcessResultSet(ResultSet rs) throws SQLException {
        rs.close();
    }

    @Override
    public IResultSetTable getSelectedSnapshot() {
        return new SelectedResultSetTable(this);
    }

    /**
     * Builds a pattern with one optional integer digit and scale optional fraction digits, using
     * US symbols so the decimal separator is always a period. For example, scale 3 formats 2.5 as
     * "2.5" and 3.14159 as "3.142".
     */
    private DecimalFormat createDecimalFormat(int scale) {
        char[] x = new char[scale];
        Arrays.fill(x, '#');
        return new DecimalFormat("#." + new String(x), new DecimalFormatSymbols(Locale.US));
    }

    @Override
    public DecimalFormat getFormatForColumn(int column) {
        return formats.get(column);
    }

    /**
     * True when any of the hour, minute, second or nanosecond fields, read in local time, is
     * nonzero; a value at exactly midnight counts as date-only.
     */
    private static boolean containsTimeInfo(Timestamp ts) {
        if(!((ts.getNanos() == 0) && (ts.getSeconds() == 0 && ts.getMinutes() == 0 && ts.getHours() == 0))) {
            return true;
        } else {
            return false;
        }
    }

    public TableColumnModel getTableColumnModel() {
        return tcl;
    }

    public ListSelectionModel getTableRowSelectionModel() {
        return lsm;
    }

    @Override
    public FieldType getFieldType(int column) {
        return columnClass.get(column);
    }

    @Override
    public Integer getScale(int column) {
        return scales.get(column);
    }

    /**
     * Applies a new sort key list to the column handlers. Null is treated as no sorting, and an
     * equal list is a no-op. Each listed column is switched on unless its order is UNSORTED.
     * Columns from the previous list that are not in the new one are switched off, and then the
     * new list is stored.
     */
    void setSorting(List<? extends RowSorter.SortKey> sortKeys) {
        if(sortKeys == null) {
            sortKeys = new ArrayList<>();
        }
        if(keys.equals(sortKeys)) {
            return;
        }
        // This local list of column indexes shadows the field of the same name; the field is only
        // read and replaced in the lines that follow.
        List<Integer> keys = new ArrayList<>();
        for(RowSorter.SortKey sk : sortKeys) {
            int col = sk.getColumn();
            DATA.get(col).setSorting(sk.getSortOrder() != SortOrder.UNSORTED);
            keys.add(col);
        }
        for(RowSorter.SortKey k : this.keys) {
            int col = k.getColumn();
            if(!keys.contains(col)) {
                DATA.get(col).setSorting(false);
            }
        }
        this.keys.clear();
        this.keys.addAll(sortKeys);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnClass.get(columnIndex).getType();
    }

    @Override
    public int getSize(int column) {
        return sizes.get(column);
    }

    @Override
    public String getColumnName(int i) {
        return columns.get(i);
    }

    /**
     * Builds the tooltip type text. Integer, long and boolean columns, and columns whose size is
     * null or 0, get the bare native name. FLOAT and DATETIME also stay bare. For strings,
     * NVARCHAR size 50 gives "NVARCHAR(50)" and size 8000 or more gives "NVARCHAR(MAX)". For float
     * columns, DECIMAL precision 10 scale 2 gives "DECIMAL(10,2)". Anything else, such as a date
     * type with size 27 and scale 7, gets ", column size = 27, column scale = 7" appended.
     */
    @Override
    public String getColumnType(int column) {
        String nativeType = columnNativeType.get(column);
        if(nativeType == null) {
            return nativeType;
        }
        StringBuilder sb = new StringBuilder(nativeType);
        Integer sz = sizes.get(column);
        Integer scale = scales.get(column);

        FieldType fieldType = getFieldType(column);
        if((!ListUtils.in(fieldType, FieldType.SQLBOOLEAN, FieldType.SQLINTEGER, FieldType.SQLLONG))
                && sz != null && !sz.equals(0)) {
            if(nativeType.equalsIgnoreCase("FLOAT") || nativeType.equalsIgnoreCase("DATETIME")) {
            } else if(fieldType == FieldType.SQLSTRING) {
                sb.append("(");
                if(sz >= 8000) {
                    sb.append("MAX");
                } else {
                    sb.append(sz);
                }
                sb.append(")");
            } else if(fieldType == FieldType.SQLFLOAT) {
                sb.append("(");
                sb.append(sz);
                if(scale != null && !scale.equals(0)) {
                    sb.append(",").append(scale);
                }
                sb.append(")");

            } else {
                sb.append(", column size = ").append(sz);
                if(scale != null && !scale.equals(0)) {
                    sb.append(", column scale = ").append(scale);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Date values are unwrapped from their stored form, and geometry values without WKT text are
     * reported as null, so renderers and callers treat them as empty.
     */
    @Override
    public Object getValueAt(int row, int column) {
        switch(getFieldType(column)) {
            case SQLDATE:
                return TimeStampWrapperHandler.getFromObject(DATA.get(column).getRowValue(row));
            case SQLGEOMETRY:
            case SQLGEOGRAPHY:
                GeometryHolder value = (GeometryHolder) DATA.get(column).getRowValue(row);
                if(value == null || value.getWkt() == null) {
                    return null;
                }
                return value;
            default:
                return DATA.get(column).getRowValue(row);
        }
    }

    @Override
    public String getAbbreviatedValueForDisplay(int row, int column) {
        return getValueForDisplay(row, column, true);
    }

    @Override
    public String getValueForDisplay(int row, int column) {
        return getValueForDisplay(row, column, false);
    }

    /**
     * Formats a cell as text and returns null for a null value. Fractional doubles use the
     * column's scale formatter when the scale is positive and DOUBLE_FORMATTER otherwise. Whole
     * doubles skip formatting entirely. Every other type falls through to toString. Abbreviation
     * only affects Timestamp values in date columns.
     */
    public String getValueForDisplay(int row, int column, boolean abbreviate) {
        Object v = getValueAt(row, column);
        if(v == null) {
            return null;
        }
        FieldType type = null;
        if(column >= 0) {
            type = getFieldType(column);
        }
        if(type == null) {
            return v.toString();
        } else if(type == FieldType.SQLDATE) {
            if(abbreviate && v instanceof Timestamp) {
                return TimeStampWrapperHandler.getTimestampValue((Timestamp) v, true);
            }
            return (TimeStampWrapperHandler.getValue(v));
        } else if(type == FieldType.SQLFLOAT && v instanceof Double) {
            double value = ((Double) v);
            // Whole numbers print without a fraction: 42.0 gives "42". At or beyond ±1E14,
            // BigDecimal's plain text is used instead, so 1E15 gives "1000000000000000" rather
            // than exponent notation.
            if((value % 1) == 0) {
                if(value < 1E14 && value > -1E14) {
                    return String.format("%.0f", value);
                } else {
                    return new BigDecimal(value).toPlainString();
                }
            } else {
                if(getScale(column) != null
                        && getScale(column) > 0) {
                    // When the per-column list is empty, formatters are created by scale on demand
                    // and kept in FORMATTER_CACHE.
                    if(formats.size() > 0) {
                        return getFormatForColumn(column).format(value);
                    } else {
                        return FORMATTER_CACHE.computeIfAbsent(getScale(column), e -> createDecimalFormat(e)).format(value);
                    }
                } else {
                    return DOUBLE_FORMATTER.format(value);
                }
            }
        } else if(type == FieldType.SQLLONG
                || type == FieldType.SQLINTEGER
                || (type == FieldType.SQLFLOAT && v instanceof Number)
                || (type == FieldType.SQLGEOMETRY)
                || (type == FieldType.SQLGEOGRAPHY)) {
            return v.toString();
        } else {
            return v.toString();
        }
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // The model is read-only; any attempt to edit a cell throws.
        throw new NotImplementedException("Read only!");
    }

    public RowSorter getSorter() {
        return sorter;
    }

    public void setSorter(RowSorter sorter) {
        this.sorter = sorter;
    }

    @Override
    public String getIdentifier() {
        return UUID;
    }

    public double getSize() {
        return size;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public int getRowCount() {
        // All handlers hold the same number of rows, so column 0's count stands for the table.
        return DATA.get(0).getRowCount();
    }

    private void closeColumns() throws IOException {
        for (AColumnHandler ch : DATA){
            ch.close();
        }
    }

    /**
     * Marks the model closed. While references from AddRef are outstanding, storage is left open
     * and Release finishes the close when the count drops to zero.
     */
    @Override
    public void close() throws IOException {
        closed = true;
        if(m_ref.get() > 0) {
            return;
        }
        closeColumns();
    }

    @Override
    public synchronized void AddRef() {
        m_ref.incrementAndGet();
    }

    /**
     * When the count reaches zero or below and close was already requested, close is called again
     * and this time releases the column storage; an IOException from it is discarded.
     */
    @Override
    public synchronized void Release() {
        if(m_ref.decrementAndGet() <= 0) {
            if(closed) {
                try {
                    close();
                } catch(IOException ex) {
                }
            }
        }
    }
}
