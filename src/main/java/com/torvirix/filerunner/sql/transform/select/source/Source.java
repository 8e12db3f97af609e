/*
 * Builds one FROM item from the parse tree. It records what the item reads from (a table, derived
 * table, function, variable, XML or JSON rowset, pivot and so on), its table alias, table hints
 * and column aliases, and a SourceType tag. The parse-tree constructor tests the grammar
 * alternatives in a fixed order and usually returns at the first match. The other constructors
 * wrap pieces that were already built elsewhere. The hint and column alias lists are shared state
 * filled by tableNameWithHint and parseAlias, so the order in which those run decides where alias
 * hints end up.
 */
package com.torvirix.filerunner.sql.transform.select.source;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.BaseExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.scalars.ChangesArguments;
import com.torvirix.filerunner.sql.transform.expression.scalars.FunctionCall;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.VersionArguments;
import com.torvirix.filerunner.sql.transform.expression.scalars.xml.XMLNodesExpression;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.Token;

public class Source extends BaseExpression {

    /**
     * Can stay null, for example for a rowset function source, where only the type and the alias
     * are set.
     */
    private Expression source;

    private Alias alias;

    /**
     * Final and only ever added to. It is filled first from the table name's hint list, then from
     * the alias hints if it is still empty.
     */
    private final List<Hint> hints = new ArrayList<>();

    /**
     * Replaced outright by parseColumnListAlias and by the pivot constructor, while the other
     * paths append to it, so a replacement discards earlier entries.
     */
    private List<ColumnAlias> columnAliases = new ArrayList<>();

    /**
     * Stays null when the tree matches no alternative below, or when a change table has neither a
     * CHANGES nor a VERSION part.
     */
    private SourceType sourceType;

    public Source(TSqlParser.Table_source_itemContext pt) {
        super(pt);

        //simple_table_name_source
        TSqlParser.Simple_table_name_sourceContext simple =
                pt.simple_table_name_source();

        if (simple != null) {
            TSqlParser.Table_name_with_hintContext tableName =
                    simple.table_name_with_hint();
            if (tableName != null) {
                // The table name must be handled before the alias, because parseAlias looks at
                // whether hints are already filled to decide where alias hints go.
                tableNameWithHint(tableName);
                parseAlias(simple.as_table_alias());
                sourceType = SourceType.TABLE;
                return;
            }
        }

        //full_table_name_source
        TSqlParser.Full_table_name_sourceContext fullTable =
                pt.full_table_name_source();

        if (fullTable != null) {
            TSqlParser.Full_table_nameContext fullname = fullTable.full_table_name();
            if (fullname != null) {
                // A full table name brings no hint list of its own here; only the hints on its
                // alias are considered.
                source = new Table(fullname);
                sourceType = SourceType.TABLE;
                parseAlias(fullTable.as_table_alias());
                return;
            }
        }

        //rowset_function_source
        TSqlParser.Rowset_function_sourceContext rowsetSource =
                pt.rowset_function_source();
        if (rowsetSource != null) {
            TSqlParser.Rowset_functionContext rowset = rowsetSource.rowset_function();
            // No source expression is built for a rowset function, and this branch does not
            // return, so the later alternatives are still tested and could overwrite type and
            // alias.
            if (rowset != null) {
                sourceType = SourceType.ROWSET;
                parseAlias(rowsetSource.as_table_alias());
            }
        }

        //derived_table_source
        TSqlParser.Derived_table_sourceContext derivedSource =
                pt.derived_table_source();
        if (derivedSource != null) {
            TSqlParser.Derived_tableContext derived = derivedSource.derived_table();
            if (derived != null) {
                source = new DerivedTable(derived);
                // A derived table takes an alias without hints plus an optional column list; for
                // example "AS d(a, b)" gives alias d and two column aliases.
                parseAliasWithoutHints(derivedSource.as_table_alias_without_hints());
                sourceType = SourceType.DERIVED;
                parseColumnListAlias(derivedSource.column_alias_list());
                return;
            }
        }

        //change_table_source

        TSqlParser.Change_table_sourceContext changeTableSource =
                pt.change_table_source();
        if (changeTableSource != null) {
            TSqlParser.Change_tableContext change_table = changeTableSource.change_table();
            if (change_table != null) {
                // CHANGETABLE is modelled as a function call whose single argument holds the
                // CHANGES or VERSION part. If neither part is present, no arguments are set and
                // the type stays null, yet the alias is still parsed.
                FunctionCall fc = new FunctionCall(change_table);
                source = fc;
                TSqlParser.Change_table_changesContext changes
                        = change_table.change_table_changes();
                TSqlParser.Change_table_versionContext versions
                        = change_table.change_table_version();
                if (changes != null) {
                    fc.setArgs(Arrays.asList(new ChangesArguments(changes)));
                    sourceType = SourceType.CHANGE_TABLE;
                } else if (versions != null) {
                    fc.setArgs(Arrays.asList(new VersionArguments(versions)));
                    sourceType = SourceType.CHANGE_TABLE;
                }
                parseAlias(changeTableSource.as_table_alias());
                return;

            }
        }

        //function_call_source

        TSqlParser.Function_call_sourceContext fcallSource =
                pt.function_call_source();
        if (fcallSource != null) {
            TSqlParser.Function_callContext fCall = fcallSource.function_call();
            if (fCall != null) {
                // Whatever expression ExpressionVisitor returns for the call becomes the source.
                // Only an alias without hints is accepted.
                source = fCall.accept(new ExpressionVisitor());
                sourceType = SourceType.FUNCTION;
                parseAliasWithoutHints(fcallSource.as_table_alias_without_hints());
                return;
            }
        }

        //table_variable_source
        TSqlParser.Table_variable_sourceContext localSource =
                pt.table_variable_source();
        if (localSource != null) {
            Token localId = localSource.loc_id;
            if (localId != null) {
                // A table variable is built from its local id token alone.
                source = new TableVariable(localId);
                sourceType = SourceType.VARIABLE;
                parseAlias(localSource.as_table_alias());
                return;
            }
        }

        //variable_function_source
        TSqlParser.Variable_function_sourceContext variableCallSource =
                pt.variable_function_source();
        if (variableCallSource != null) {
            Token locIdCall = variableCallSource.loc_id_call;
            if (locIdCall != null) {
                Token t = variableCallSource.loc_id_call
                ;
                TSqlParser.Function_callContext locFcall = variableCallSource.loc_fcall;
                // Only the function call part becomes the source; the variable token only decides
                // that this branch applies.
                source = new FunctionCall(locFcall);
                sourceType = SourceType.VARIABLE_METHOD;
                parseAlias(variableCallSource.as_table_alias());
                parseColumnListAlias(variableCallSource.column_alias_list());
                return;
            }
        }
        //open_json
        TSqlParser.Open_jsonContext oj = pt.open_json();
        if (oj != null) {
            sourceType = SourceType.OPEN_JSON;
            // OPENJSON becomes a function call named by its start token, with its parenthesized
            // expressions as arguments.
            source = new FunctionCall(oj.start);
            ((FunctionCall) source).setArgs(BaseExpressionVisitor.expressionList(oj.expression()));
            parseAliasWithoutHints(oj.as_table_alias_without_hints());
            TSqlParser.Json_declarationContext js = oj.json_declaration();
            if (js != null) {
                // From each column declaration in the WITH part, only the first identifier is
                // kept, as a column alias. Declarations without an identifier are skipped.
                for (TSqlParser.Json_column_declarationContext cx : js.json_col) {
                    TSqlParser.Column_declarationContext cd = cx.column_declaration();
                    if (cd != null) {
                        List<TSqlParser.IdContext> id = cd.id();
                        if (id != null && id.size() > 0) {
                            columnAliases.add(new ColumnAlias(id.get(0)));
                        }
                    }}
            }
            return;
        }

        //open_xml
        TSqlParser.Open_xmlContext openXml = pt.open_xml();
        if (openXml != null) {
            sourceType = SourceType.OPEN_XML;
            // OPENXML keeps its whole node as a GenericSource and, unlike OPENJSON, accepts an
            // alias with hints. Its schema columns become column aliases the same way.
            source = new GenericSource(openXml);
            parseAlias(openXml.as_table_alias());
            TSqlParser.Schema_declarationContext schema_declaration
                    = openXml.schema_declaration();
            if (schema_declaration != null) {
                for (TSqlParser.Column_declarationContext col
                        : schema_declaration.xml_col) {
                    if (col != null) {
                        List<TSqlParser.IdContext> id = col.id();
                        if (id != null && id.size() > 0) {
                            columnAliases.add(new ColumnAlias(id.get(0)));
                        }
                    }
                }
            }
            return;
        }
        //xml_nodes_source
        TSqlParser.Xml_nodes_sourceContext nodesSource =
                pt.xml_nodes_source();
        if (nodesSource != null) {
            TSqlParser.Nodes_methodContext nodes =
                    nodesSource.nodes_method();
            if (nodes != null) {
                // Like the rowset branch, this one does not return, so the old-style function and
                // OPENQUERY checks below still run.
                source = visitNodes_method(nodes);
                sourceType = SourceType.XML_NODES;
                parseAliasWithoutHints(nodesSource.as_table_alias_without_hints());
                parseColumnListAlias(nodesSource.column_alias_list());
            }
        }
        //old_function_source
        TSqlParser.Old_function_sourceContext oldFunctionSource =
                pt.old_function_source();
        if (oldFunctionSource != null) {
            TSqlParser.Function_callContext oldstyle = oldFunctionSource.oldstyle_fcall;
            if (oldstyle != null) {
                // Old-style calls are parsed the same way as normal function calls but tagged
                // FUNCTION_OLD.
                source = oldstyle.accept(
                        new ExpressionVisitor()
                );
                sourceType = SourceType.FUNCTION_OLD;
                parseAliasWithoutHints(oldFunctionSource.as_table_alias_without_hints());
                return;
            }
        }
        //openquery_source
        TSqlParser.Openquery_sourceContext openQuery = pt.openquery_source();
        if (openQuery != null) {
            // Last alternative. When nothing matched, every field keeps its default and sourceType
            // is null.
            source = new OpenQuery(openQuery);
            sourceType = SourceType.OPENQUERY;
            parseAlias(openQuery.as_table_alias());
        }
    }

    /**
     * The XML value comes from a variable when loc_id is set, otherwise from a column name. With
     * neither, null is passed as the target together with the xquery.
     */
    public Expression visitNodes_method(TSqlParser.Nodes_methodContext ctx) {

        Expression exp = null;

        if (ctx.loc_id != null) {
            exp = new VariableExpression(ctx.loc_id);
        } else if (ctx.value_id != null) {
            exp = new SQLName(ctx.value_id);
        }
        return new XMLNodesExpression(ctx, exp, ctx.xquery);
    }

    /**
     * The whole pivot node becomes the source, and the list is replaced by the pivot clause's
     * column alias list, so these are the pivot's output columns.
     */
    public Source(TSqlParser.PivotContext pivot, TableSource parent) {
        super(pivot);
        this.source = new BaseExpression(pivot);
        sourceType = SourceType.PIVOT;
        columnAliases = ColumnAlias.parse(pivot.pivot_clause().column_alias_list());
        parseAlias(pivot.as_table_alias());
    }

    /**
     * The wrapping constructors reuse the wrapped expression's tree and set only the source and
     * type; no hints or column aliases are added.
     */
    public Source(DerivedTable dt) {
        super(dt.getTree());
        source = dt;
        sourceType = SourceType.DERIVED;
    }

    public Source(Table table) {
        super(table.getTree());
        source = table;
        sourceType = SourceType.TABLE;
    }

    public Source(Table table, Alias alias) {
        super(table.getTree());
        source = table;
        sourceType = SourceType.TABLE;
        this.alias = alias;
    }


    public Source(TSqlParser.UnpivotContext unpivot, TableSource parent) {
        super(unpivot);
        source = new BaseExpression(unpivot);
        sourceType = SourceType.UNPIVOT;
        if (unpivot != null) {
            TSqlParser.Unpivot_clauseContext unpivot_clause = unpivot.unpivot_clause();
            if (unpivot_clause != null) {
                if (unpivot_clause.unpivot_value != null) {
                    // unpivot_value is added before unpivot_column, so the aliases keep that
                    // order. Either one may be absent.
                    columnAliases.add(new ColumnAlias(unpivot_clause.unpivot_value));
                }
                if (unpivot_clause.unpivot_column != null) {
                    columnAliases.add(new ColumnAlias(unpivot_clause.unpivot_column));
                }
            }
        }
        parseAlias(unpivot.as_table_alias());
    }


    public Source(TableVariable tableVariable, Alias alias) {
        super(tableVariable.getTree());
        source = tableVariable;
        sourceType = SourceType.VARIABLE;
        this.alias = alias;
    }

    /**
     * Creates a placeholder with no tree, no source expression and type EMPTY.
     */
    public Source() {
        super(null);
        sourceType = SourceType.EMPTY;
    }


    private void parseColumnListAlias(TSqlParser.Column_alias_listContext column_alias_list) {
        columnAliases = ColumnAlias.parse(column_alias_list);
    }

    /**
     * Takes the table from table_name, or from an unfinished alias node when no table name was
     * parsed. With neither, the source stays null.
     */
    private void tableNameWithHint(TSqlParser.Table_name_with_hintContext ctx) {
        TSqlParser.Table_nameContext name = ctx.table_name();
        if (name != null) {
            source = new Table(name);
        } else {
            TSqlParser.Unfinished_aliasContext al = ctx.unfinished_alias();
            if (al != null) {
                source = new Table(al);
            }
        }

        List<TSqlParser.With_table_hintsContext> hintsAndCols
                = ctx.getRuleContexts(TSqlParser.With_table_hintsContext.class);

        // Only the first WITH list counts as table hints. With no list, nothing is added.
        hints.addAll(Hint.parseHints(hintsAndCols.size() > 0 ? hintsAndCols.get(0) : null));

        // a second hint list is treated as column aliases
        if (hintsAndCols.size() > 1) {
            // Every hint node of the second list becomes one ColumnAlias built from the whole hint
            // node. A third or later list is ignored.
            TSqlParser.With_table_hintsContext hintsAsAliases = hintsAndCols.get(1);
            for (TSqlParser.Table_hintContext h : hintsAsAliases.hint) {
                columnAliases.add(new ColumnAlias(h));
            }
        }
    }

    private  void parseAliasWithoutHints(TSqlParser.As_table_alias_without_hintsContext pt) {
        // A missing clause leaves the alias as it was, which is null unless a constructor set it.
        if (pt == null) {
            return;
        }

        TSqlParser.IdContext id = pt.id();

        // Without an id no Alias is created, so getAlias keeps returning null.
        if (id != null) {
            alias = new Alias(id);
        }

    }
    private void parseAlias(TSqlParser.As_table_aliasContext pt) {
        // An empty node, or one whose first token is end of input, is how an absent alias shows
        // up. Treating it as missing keeps the alias null instead of creating a nameless Alias.
        if (pt == null || pt.getChildCount() == 0 ||
                pt.start.getType() == TSqlLexer.EOF) {
            return;
        }
        alias = new Alias(pt);

        // Alias hints become table hints only when the table name supplied none. Otherwise each
        // alias hint is reinterpreted as a column alias. For example, with table hints [NOLOCK]
        // and alias hints x and y, hints stays [NOLOCK] and x and y become column aliases.
        if (getAlias().getHints().size() > 0) {
            if (hints.size() == 0) {
                hints.addAll(getAlias().getHints());
            } else {
                for (Hint h : getAlias().getHints()) {
                    columnAliases.add(new ColumnAlias((TSqlParser.Table_hintContext) h.getTree()));
                }
            }
        }
    }

    @Override
    public String toString() {
        // The parts are joined without separators except the " AS " from Alias and the parentheses
        // around the column alias list. Empty hint and alias lists add nothing, and a null source
        // prints as "null".
        return "" + source + (getAlias() != null ? getAlias() : "")
                + (hints.size() > 0? hints : "") +
                (columnAliases.size() > 0 ? "(" + columnAliases + ")"  : "");
    }

    public Expression getSource() {
        return source;
    }

    public Alias getAlias() {
        return alias;
    }

    public List<ColumnAlias> getColumnAliases() {
        return columnAliases;
    }

    public SourceType getSourceType() {
        return sourceType;
    }
}
