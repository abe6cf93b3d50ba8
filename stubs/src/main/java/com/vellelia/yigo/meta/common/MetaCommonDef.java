/* Stand-in for the host middleware's common definitions (migration extensions, statuses). Not the host's code. */
package com.vellelia.yigo.meta.common;

import java.util.List;

public class MetaCommonDef {
	private final MetaMigrationExtensionCollection migrationExtensions;
	private final List<String> statuses;

	public MetaCommonDef(MetaMigrationExtensionCollection migrationExtensions, List<String> statuses) {
		this.migrationExtensions = migrationExtensions;
		this.statuses = statuses;
	}

	public MetaMigrationExtensionCollection getMigrationExtensionCollection() {
		return migrationExtensions;
	}

	public List<String> getStatusCollection() {
		return statuses;
	}
}
