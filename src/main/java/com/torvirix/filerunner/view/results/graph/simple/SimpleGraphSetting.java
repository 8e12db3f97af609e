/*
 * Holds one simple-graph choice (graph type plus x, y and identifier column picks) and converts it
 * between a live form tied to a GraphResult and a stored form that keeps column names instead.
 * toStorage records the current result set's column names and drops the result. resolveFromStorage
 * maps the saved picks back onto a ResultColumnMapper's columns and attaches its result. isValid
 * reads the picks and getChosenResultSet reads through the attached result, so both work on the
 * live form.
 */
package com.torvirix.filerunner.view.results.graph.simple;

import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.graph.GraphHandler;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.GraphType;
import com.torvirix.filerunner.view.results.graph.ResultColumnMapper;
import com.siggemannen.core.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SimpleGraphSetting implements ISimpleGraphSetting<SimpleGraphSetting> {
    /**
     * Column names of the result set at store time, in column order; resolveFromStorage empties it
     * on the copy it returns, and toStorage fills it.
     */
    private List<String> columns = new ArrayList<>();
    private GraphType graphType;
    private TextListItem<Integer>      x;
    private TextListItem<Integer>      y;
    private TextListItem<Integer>      identifier;
    /**
     * transient, so Java serialization skips the live result; toStorage also sets it to null on
     * the stored copy.
     */
    private transient GraphResult      resultSet;

    public SimpleGraphSetting() {
    }

    /**
     * The column list is copied so the new instance can add to it without changing this one; the
     * column picks, graph type and result are shared references.
     */
    public SimpleGraphSetting(SimpleGraphSetting copy) {
        this.columns = new ArrayList<>(copy.columns);
        this.graphType = copy.graphType;
        this.x = copy.x;
        this.y = copy.y;
        this.identifier = copy.identifier;
        this.resultSet = copy.resultSet;
    }

    /**
     * y must be picked (-1 means none) and be a number or date column. x may be left unpicked with
     * any negative value, but if set it must also be a number or date. For example, y = -1 gives
     * false whatever x holds. getValue is called on x and y, so both must be non-null.
     */
    @Override
    public boolean isValid() {
        if (y.getValue() == -1 || !(isNumber(y) || isDate(y)))
            return false;
        if (x.getValue() > -1 && !(isNumber(x) || isDate(x)))
            return false;

        return true;
    }

    @Override
    public GraphType getType() {
        return graphType;
    }

    @Override
    public Optional<SimpleGraphSetting> resolveFromStorage(ResultColumnMapper columnMapper) {
        Optional<SimpleGraphSetting> emp = Optional.empty();
        // x and y are resolved with number and date as the allowed value types, x with the flag
        // false and y with true; the identifier is resolved with no type list.
        try {
            Optional<Tuple<Integer, String>> x = resolve(columnMapper, this.x,
                    columns,
                    false, new GraphHandler.VALUE_TYPE[]{GraphHandler.VALUE_TYPE.NUMBER, GraphHandler.VALUE_TYPE.DATE});
            Optional<Tuple<Integer, String>> y = resolve(columnMapper, this.y,
                    columns,
                    true, new GraphHandler.VALUE_TYPE[]{GraphHandler.VALUE_TYPE.NUMBER, GraphHandler.VALUE_TYPE.DATE});
            Optional<Tuple<Integer, String>> id = resolve(columnMapper, identifier,
                    columns);

            // Works on a copy so this stored instance stays as it was; the copy's column list is
            // emptied because its picks now refer to live columns.
            SimpleGraphSetting sg = new SimpleGraphSetting(this);
            sg.columns = new ArrayList<>();
            // A pick that did not resolve becomes EMPTY_VALUE rather than null.
            sg.x = x.map(TextListItem::new).orElse(EMPTY_VALUE);
            sg.y = y.map(TextListItem::new).orElse(EMPTY_VALUE);
            sg.identifier = id.map(TextListItem::new).orElse(EMPTY_VALUE);
            sg.resultSet = columnMapper.getResult();

            return Optional.of(sg);
        } catch (Exception ex) {
        }
        // Any exception from resolving or from the mapper lands here, giving an empty Optional
        // instead of a partly built setting.
        return emp;
    }

    @Override
    public SimpleGraphSetting toStorage() {
        // The copy starts from this instance's column list, so names are appended after any it
        // already holds. resultSet must be set before this is called.
        SimpleGraphSetting storage = new SimpleGraphSetting(this);
        // Indexes run from 0 to getColumnCount() - 1, so the saved names keep result-set order.
        for (int i = 0; i < resultSet.getResultSet().getColumnCount(); i++)
            storage.columns.add(resultSet.getResultSet().getColumnName(i));
        storage.resultSet = null;
        return storage;
    }

    @Override
    public IResultSetTable getChosenResultSet() {
        return resultSet.getResultSet();
    }

    public TextListItem<Integer> getX() {
        return x;
    }

    public void setX(TextListItem<Integer> x) {
        this.x = x;
    }

    public TextListItem<Integer> getY() {
        return y;
    }

    public void setY(TextListItem<Integer> y) {
        this.y = y;
    }

    public TextListItem<Integer> getIdentifier() {
        return identifier;
    }

    public void setIdentifier(TextListItem<Integer> identifier) {
        this.identifier = identifier;
    }

    public GraphType getGraphType() {
        return graphType;
    }

    public void setGraphType(GraphType graphType) {
        this.graphType = graphType;
    }

    public GraphResult getResultSet() {
        return resultSet;
    }

    public void setResultSet(GraphResult resultSet) {
        this.resultSet = resultSet;
    }
}
