/* Stand-in for the host middleware's column metadata. Not the host's code. */
package com.vellelia.yigo.meta.dataobject;

public class MetaColumn {
	private final String key;
	private final String caption;
	private final int dataType;
	private final int scale;

	public MetaColumn(String key, String caption, int dataType, int scale) {
		this.key = key;
		this.caption = caption;
		this.dataType = dataType;
		this.scale = scale;
	}

	public String getKey() {
		return key;
	}

	public String getCaption() {
		return caption;
	}

	public int getDataType() {
		return dataType;
	}

	public int getScale() {
		return scale;
	}
}
