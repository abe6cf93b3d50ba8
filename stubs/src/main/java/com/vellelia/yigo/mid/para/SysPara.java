/* Stand-in for the host middleware's system parameters: the "syspara." entries of the settings. Not the host's code. */
package com.vellelia.yigo.mid.para;

import com.vellelia.yigo.host.Host;

public class SysPara {
	private static final SysPara INSTANCE = new SysPara();

	public static SysPara getInstance() {
		return INSTANCE;
	}

	public String get(String key) {
		return Host.setting("syspara." + key, null);
	}
}
