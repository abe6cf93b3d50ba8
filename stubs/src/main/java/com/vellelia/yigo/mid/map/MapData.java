/* Stand-in for the host middleware's data map run. Not the host's code. */
package com.vellelia.yigo.mid.map;

import com.vellelia.yigo.mid.base.DefaultContext;

public class MapData {
	private final String mapKey;

	public MapData(String mapKey) {
		this.mapKey = mapKey;
	}

	public Object map(DefaultContext context) throws Throwable {
		throw new UnsupportedOperationException("data map " + mapKey + ": issue 9");
	}
}
