/* Stand-in for the host middleware's column data type codes, as the plug-in uses them. Not the host's code. */
package com.vellelia.yigo.struct.datatable;

public final class DataType {
	public static final int INT = 1001, STRING = 1002, DATE = 1003, DATETIME = 1004, NUMERIC = 1005, BOOLEAN = 1008,
			BINARY = 1009, LONG = 1010;

	private DataType() {
	}
}
