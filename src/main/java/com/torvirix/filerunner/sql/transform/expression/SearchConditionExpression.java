/*
 * Expression type that SearchConditionVisitor returns as its default result.
 */
package com.torvirix.filerunner.sql.transform.expression;

public class SearchConditionExpression extends Expression {
}
