package com.torvirix.filerunner.sql.transform.expression;

/* CASE WHEN {search} THEN */
public class CaseWhenSearchThen extends RootExpression {}
