/* Stand-in for the host middleware's column description (key, data type, scale). Not the host's code. */
package com.vellelia.yigo.struct.datatable;

public class ColumnInfo {
	private final String columnKey;
	private final int dataType;
	private int scale;

	public ColumnInfo(String columnKey, int dataType) {
		this.columnKey = columnKey;
		this.dataType = dataType;
	}

	public String getColumnKey() {
		return columnKey;
	}

	public int getDataType() {
		return dataType;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
