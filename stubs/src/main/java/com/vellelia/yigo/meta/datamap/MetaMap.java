/* Stand-in for the host middleware's data map description. Not the host's code. */
package com.vellelia.yigo.meta.datamap;

public class MetaMap {
	private final String key;
	private final String srcDataObjectKey;
	private final String tgtDataObjectKey;

	public MetaMap(String key, String srcDataObjectKey, String tgtDataObjectKey) {
		this.key = key;
		this.srcDataObjectKey = srcDataObjectKey;
		this.tgtDataObjectKey = tgtDataObjectKey;
	}

	public String getKey() {
		return key;
	}

	public String getSrcDataObjectKey() {
		return srcDataObjectKey;
	}

	public String getTgtDataObjectKey() {
		return tgtDataObjectKey;
	}
}
