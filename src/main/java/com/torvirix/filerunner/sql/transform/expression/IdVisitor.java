/*
 * Expression visitor that adds nothing and keeps all inherited BaseExpressionVisitor behavior
 * unchanged.
 */
package com.torvirix.filerunner.sql.transform.expression;

public class IdVisitor extends BaseExpressionVisitor {

}
