/* Stand-in for the host's data source list; this stand-in has one, the default. Not the host's code. */
package com.vellelia.yes.mid.base;

public class DSNItemCollection {
	private final DBDSNItem defaultDSN;

	public DSNItemCollection(DBDSNItem defaultDSN) {
		this.defaultDSN = defaultDSN;
	}

	public Object getDefaultDSN() {
		return defaultDSN;
	}
}
