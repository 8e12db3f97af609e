/*
 * Root node for a predicate, using RootExpression's collecting of every child result in visit
 * order.
 */
package com.torvirix.filerunner.sql.transform.expression;

public class PredicateExpression extends RootExpression {
}
