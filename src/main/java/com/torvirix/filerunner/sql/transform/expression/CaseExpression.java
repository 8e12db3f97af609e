package com.torvirix.filerunner.sql.transform.expression;

/* CASE. */
public class CaseExpression extends RootExpression {}
