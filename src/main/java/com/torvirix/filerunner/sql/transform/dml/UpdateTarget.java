/*
 * Identifies what an UPDATE writes to: a named table, a table variable, an alias or a rowset
 * function. Each constructor sets exactly one of table, tableVariable, alias and openQ, leaving
 * the others null. tree keeps the parse node the target came from. The constructors are
 * package-private, so only classes in this package create targets.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.torvirix.filerunner.sql.transform.expression.scalars.VariableExpression;
import com.torvirix.filerunner.sql.transform.select.source.Alias;
import com.siggemannen.sql.antler.TSqlParser.*;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class UpdateTarget {
  private final SQLName table;
  private final VariableExpression tableVariable;
  private final Alias alias;
  /**
   * Package-private, not final and without a getter. The alias constructor leaves it at its
   * default null.
   */
  BaseExpression openQ;

  private final ParseTree tree;

  UpdateTarget(Ddl_objectContext update_object) {

    Full_table_nameContext table = update_object.full_table_name();
    TerminalNode var = update_object.LOCAL_ID();

    // A full table name is preferred. Otherwise the LOCAL_ID terminal is wrapped as a table
    // variable even when it is null.
    if (table != null) {
      this.table = new SQLName(table);
      tableVariable = null;
      openQ = null;
      tree = table;
    } else {
      tableVariable = new VariableExpression(var);
      this.table = null;
      openQ = null;
      tree = var;
    }
    alias = null;
  }

  UpdateTarget(Table_aliasContext alias) {
    this.alias = new Alias(alias);
    table = null;
    tableVariable = null;
    tree = alias;
  }

  UpdateTarget(Rowset_function_limitedContext insert_object) {
    table = null;
    tableVariable = null;
    openQ = new BaseExpression(insert_object);
    alias = null;
    tree = insert_object;
  }

  public SQLName getTable() {
    return table;
  }

  public VariableExpression getTableVariable() {
    return tableVariable;
  }

  public Alias getAlias() {
    return alias;
  }

  public ParseTree getTree() {
    return tree;
  }
}
