/* Stand-in for the host middleware's migration extension (group fields of a quant table). Not the host's code. */
package com.vellelia.yigo.meta.common;

public class MetaMigrationExtension {
	private final String key;
	private final String groupFields;

	public MetaMigrationExtension(String key, String groupFields) {
		this.key = key;
		this.groupFields = groupFields;
	}

	public String getKey() {
		return key;
	}

	public String getGroupFields() {
		return groupFields;
	}
}
