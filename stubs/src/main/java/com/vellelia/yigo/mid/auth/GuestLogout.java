/* Stand-in for the host middleware's guest logout. Not the host's code. */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yigo.mid.base.DefaultContext;

public class GuestLogout {
	public void logout(DefaultContext context) throws Throwable {
		throw new UnsupportedOperationException("guest logout: issue 5");
	}
}
