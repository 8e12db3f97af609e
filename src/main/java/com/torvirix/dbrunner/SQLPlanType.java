/*
 * Query plan choice kept in SQLOptions: none, estimated or actual.
 */
package com.torvirix.dbrunner;

public enum SQLPlanType {
	NONE, ESTIMATED, ACTUAL
}
