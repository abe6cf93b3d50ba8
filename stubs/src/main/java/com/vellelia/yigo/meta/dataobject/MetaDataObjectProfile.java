/* Stand-in for the host middleware's data object list entry. Not the host's code. */
package com.vellelia.yigo.meta.dataobject;

public class MetaDataObjectProfile {
	private final String key;
	private final String caption;

	public MetaDataObjectProfile(String key, String caption) {
		this.key = key;
		this.caption = caption;
	}

	public String getKey() {
		return key;
	}

	public String getCaption() {
		return caption;
	}
}
