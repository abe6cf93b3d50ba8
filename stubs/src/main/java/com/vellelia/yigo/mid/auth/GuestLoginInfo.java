/* Stand-in for the host middleware's guest login request: user, password, custom parameters. Not the host's code. */
package com.vellelia.yigo.mid.auth;

import java.util.Map;

public class GuestLoginInfo {
	private final String user;
	private final String password;
	private final Map<String, Object> customParas;

	public GuestLoginInfo(String user, String password, Map<String, Object> customParas) {
		this.user = user;
		this.password = password;
		this.customParas = customParas;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public Map<String, Object> getCustomParas() {
		return customParas;
	}
}
