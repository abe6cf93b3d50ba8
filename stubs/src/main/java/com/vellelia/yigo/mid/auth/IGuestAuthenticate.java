/* Stand-in for the host middleware's guest authenticator interface. Not the host's code. */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yigo.mid.base.DefaultContext;

public interface IGuestAuthenticate {
	Object login(DefaultContext context, GuestLoginInfo loginInfo) throws Throwable;

	Object logout(DefaultContext context) throws Throwable;
}
