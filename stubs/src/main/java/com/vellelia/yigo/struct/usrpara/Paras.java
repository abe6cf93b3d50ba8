/* Stand-in for the host middleware's call parameters of a context. Not the host's code. */
package com.vellelia.yigo.struct.usrpara;

import java.util.HashMap;
import java.util.Map;

public class Paras {
	private final Map<String, Object> values = new HashMap<>();

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}
}
