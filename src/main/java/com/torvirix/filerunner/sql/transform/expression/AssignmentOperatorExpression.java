package com.torvirix.filerunner.sql.transform.expression;

/* Assignment_operator */
public class AssignmentOperatorExpression extends RootExpression {}
