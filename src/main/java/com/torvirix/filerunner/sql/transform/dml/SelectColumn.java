/*
 * Models one item of a select list or OUTPUT list, or a bare column name, built from ANTLR T-SQL
 * parse nodes. Each constructor records the first token and then fills in either the parsed
 * expression or the star flag. A star can carry an optional table qualifier, and alias data is
 * kept when present. Expression subtrees become Expression objects through ExpressionVisitor.
 * toString rebuilds a readable form from the stored pieces.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.ExpressionVisitor;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.sql.antler.TSqlParser.*;

import java.util.Optional;

import org.antlr.v4.runtime.Token;

public class SelectColumn extends Expression {

  /**
   * Set only in parseExpEl, for the form where the alias is written before an equals sign and the
   * expression follows it.
   */
  private boolean leftAssignment;
  /**
   * True only when the AS keyword preceded the alias. It stays false both when there is no alias
   * and when the alias has no AS.
   */
  private boolean hasAs;
  private String alias;
  /**
   * Stays null for star columns and for createStar.
   */
  private Expression column;
  private boolean allStar;
  private SQLName tableNameOrAlias;

  /**
   * Null for createStar and when the SQLName has no start token, which is why getStartToken wraps
   * it in an Optional.
   */
  Token firstToken;

  public SelectColumn(SQLName columnName) {
    column = new BaseExpression(columnName.getTokenSource());
    firstToken = columnName.getStartToken().orElse(null);
  }

  @Override
  public Optional<Token> getStartToken() {
    return Optional.ofNullable(firstToken);
  }

  /**
   * If the element has neither an asterisk nor an expression_elem, column stays null and allStar
   * stays false, so toString prints "*".
   */
  public SelectColumn(Select_list_elemContext ctx) {
    firstToken = ctx.start;

    AsteriskContext asterix = ctx.asterisk();
    Expression_elemContext expEl = ctx.expression_elem();

    if (asterix != null) {
      parseAsterisk(asterix);
    } else if (expEl != null) {
      parseExpEl(expEl);
    }
  }

  public SelectColumn(Output_dml_list_elemContext col) {
    firstToken = col.start;

    As_column_aliasContext outputAlias = col.as_column_alias();

    if (outputAlias != null) {
      // The alias is the raw text of the alias node, so any quoting or brackets from the source
      // stay in it.
      alias = outputAlias.column_alias().getText();
      hasAs = outputAlias.AS() != null;
    }
    ExpressionContext exp = col.expression();
    AsteriskContext asterisk = col.asterisk();
    // The expression is checked before the asterisk, so the star branch runs only when there is no
    // expression.
    if (exp != null) {
      column = exp.accept(new ExpressionVisitor());
    } else if (asterisk != null) {
      parseAsterisk(asterisk);
    }
  }

  public SelectColumn(IdContext id) {
    firstToken = id.start;
    column = id.accept(new ExpressionVisitor());
  }

  private SelectColumn() {
    super();
  }

  /**
   * Builds an unqualified star with no token and no column, so getStartToken returns empty.
   */
  public static SelectColumn createStar() {
    SelectColumn sc = new SelectColumn();
    sc.allStar = true;
    return sc;
  }

  private void parseExpEl(Expression_elemContext expEl) {
    // In the leftAlias form the expression comes from leftAssignment and hasAs stays false.
    if (expEl.leftAlias != null) {
      alias = expEl.leftAlias.getText();
      column = expEl.leftAssignment.accept(new ExpressionVisitor());
      leftAssignment = true;
    } else {
      column = expEl.expressionAs.accept(new ExpressionVisitor());
      As_column_aliasContext asAlias = expEl.as_column_alias();
      if (asAlias != null) {
        alias = asAlias.column_alias().getText();
        hasAs = asAlias.AS() != null;
      }
    }
  }

  /**
   * For a qualified star such as t.* the table name is kept. For a plain * tableNameOrAlias stays
   * null.
   */
  private void parseAsterisk(AsteriskContext asterix) {
    Table_nameContext table_name = asterix.table_name();
    if (table_name != null) {
      tableNameOrAlias = new SQLName(table_name);
    }
    allStar = true;
  }

  public boolean isAllStar() {
    return allStar;
  }

  @Override
  public String toString() {
    // Example: t.* prints "t.*", and a column a with alias x prints "a AS x". " AS " is written
    // even when the source had no AS keyword.
    return (tableNameOrAlias != null ? tableNameOrAlias + "." : "")
        + (getColumn() != null ? getColumn() : "*")
        + (alias != null ? " AS " + alias : "");
  }

  public SQLName getTableNameOrAlias() {
    return tableNameOrAlias;
  }

  public Expression getColumn() {
    return column;
  }

  public String getAlias() {
    return alias;
  }
}
