package com.torvirix.filerunner.sql.transform.expression;

/* WHEN {expression} THEN {expression} */
public class CaseWhenExpressionThen extends RootExpression {}
