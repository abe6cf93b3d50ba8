/* Stand-in for the host middleware's key/caption pair. Not the host's code. */
package com.vellelia.yigo.common.struct;

public class PairItem {
	private final Object key;
	private final String caption;

	public PairItem(Object key, String caption) {
		this.key = key;
		this.caption = caption;
	}

	public Object getKey() {
		return key;
	}

	public String getCaption() {
		return caption;
	}

	@Override
	public String toString() {
		return key + "=" + caption;
	}
}
