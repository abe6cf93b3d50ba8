/* Stand-in for the host middleware's migration extensions by key. Not the host's code. */
package com.vellelia.yigo.meta.common;

import java.util.LinkedHashMap;

public class MetaMigrationExtensionCollection extends LinkedHashMap<String, MetaMigrationExtension> {
	private static final long serialVersionUID = 1L;
}
