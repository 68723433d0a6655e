/*
 * Two shared string constants; SQL_STATEMENT_NAME also names a ValueType.
 */
package com.fenvetro.histogram;

public class HistogramConstants {
	public static final String SQL_STATEMENT_NAME = "SQL-statement";

	public final static String TOTAL_STRING = ".TOTAL";
}
