/*
 * Shared helpers for geo option handlers. They build column pick lists from a result table, widen
 * and relabel combo boxes, and count rows with or without the table's sorter filter. They also
 * cache one geometry factory and WKT reader per SRID. getColumns returns the index-and-name items
 * that the combos list, with a placeholder in front when needed.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.core.WideDropDownComboBox;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.ResultSetTableModel;
import com.torvirix.filerunner.view.results.graph.GraphHandler;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

import org.geotools.geometry.jts.WKTReader2;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.impl.CoordinateArraySequenceFactory;

public abstract class AGeoHandler {

    /**
     * Keyed by SRID. Each pair is built on first request and reused afterwards, and a failed build
     * leaves no entry.
     */
    private static final Map<Integer, Tuple<GeometryFactory, WKTReader2>> READERS = new HashMap<>();

    protected void adjustCombo(WideDropDownComboBox... combos) {
        for (WideDropDownComboBox combo : combos) {
            combo.adjustDropDownMenuWidth();
        }
    }

    protected List<TextListItem<Integer>> getColumns(IResultSetTable table, boolean addEmpty, GraphHandler.VALUE_TYPE... types) {
        List<TextListItem<Integer>> cols = new ArrayList<>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            // When no types are given, every column qualifies. Otherwise a column is kept only
            // when its field type maps to one of the listed value types.
            if (types.length == 0 || ListUtils.in(GraphHandler.VALUE_TYPE.getFromType(table.getFieldType(i)), types)) {
                cols.add(new TextListItem<>(i, table.getColumnName(i)));
            }
        }
        // The placeholder goes first. A table with no matching column still yields a one-item
        // list, and addEmpty lets the user pick nothing.
        if (cols.size() == 0 || addEmpty) {
            cols.add(0, IGeoSetting.EMPTY_VALUE);
        }
        return cols;
    }

    public static Tuple<GeometryFactory, WKTReader2> getReaderFromSRID(int srid) {
        return READERS.computeIfAbsent(srid, key -> {
            try {
                GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), srid, CoordinateArraySequenceFactory.instance());
                return Tuple.of(geometryFactory, new WKTReader2(geometryFactory));
            } catch (Exception ex) {
                // Returning null from computeIfAbsent stores nothing, so a later call for the same
                // SRID tries again.
                return null;
            }
        });
    }

    public static void setRenderers(JComboBox... boxes) {
        LabelledCellRenderer cellRenderer = new LabelledCellRenderer(true);
        for (JComboBox box : boxes) {
            box.setRenderer(cellRenderer);
        }
    }

    protected int getCountFromResultSet(IResultSetTable table, boolean filtered) {
        if (!filtered) {
            return table.getRowCount();
        }
        // When filtered is true, the table must be a ResultSetTableModel or the cast fails. The
        // sorter's view count is the number of rows left after filtering.
        ResultSetTableModel rstm = (ResultSetTableModel) table;
        return rstm.getSorter().getViewRowCount();
    }

}
