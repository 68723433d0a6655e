/*
 * Three value kinds, each carrying a display name returned by getName.
 */
package com.fenvetro.histogram;

public enum ValueType {
	INVOCATION("Invocation"),
	OPERATION("Operation"),
	SQL_STATEMENT(HistogramConstants.SQL_STATEMENT_NAME);

	private final String name;

	public String getName() {
		return name;
	}

	private ValueType(String type) {
		this.name = type;
	}
}
