/* Stand-in for the host's core settings: data sources and solution path, from the settings file. Not the host's code. */
package com.vellelia.yes.mid.base;

import com.vellelia.yigo.host.Host;

public class CoreSetting {
	private static final CoreSetting INSTANCE = new CoreSetting();

	public static CoreSetting getInstance() {
		return INSTANCE;
	}

	public DSNItemCollection getDSNCollection() {
		return new DSNItemCollection(new DBDSNItem(Host.setting("dsn.driver", null), Host.setting("dsn.url", null),
				Host.setting("dsn.user", null), Host.setting("dsn.password", null)));
	}

	public String getSolutionPath() {
		return Host.solutionPath().toString();
	}
}
