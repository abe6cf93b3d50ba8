/* Stand-in for the host middleware's guest logout: closes the guest user's open login records and ends the session's guest user. Not the host's code. */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Date;

public class GuestLogout {
	public void logout(DefaultContext context) throws Throwable {
		context.getDBManager().execPrepareUpdate(
				"update SYS_GuestLoginRecord set LogoutTime=? where UserID=? and LogoutTime is null", new Date(),
				context.getEnv().getGuestUserID());
		context.getEnv().setGuestUserID(0);
	}
}
