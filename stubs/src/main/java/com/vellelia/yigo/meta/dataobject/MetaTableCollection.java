/* Stand-in for the host middleware's table list of a data object, by index or key. Not the host's code. */
package com.vellelia.yigo.meta.dataobject;

import java.util.ArrayList;

public class MetaTableCollection extends ArrayList<MetaTable> {
	private static final long serialVersionUID = 1L;

	public MetaTable get(String key) {
		for (MetaTable t : this)
			if (t.getKey().equalsIgnoreCase(key))
				return t;
		return null;
	}
}
