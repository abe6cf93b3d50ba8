/* Stand-in for the host middleware's guest password helpers. Not the host's code. */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yigo.mid.base.DefaultContext;

public class GuestUtil {
	public static boolean checkPassword(DefaultContext context, long userID, String password) throws Throwable {
		throw new UnsupportedOperationException("guest password check: issue 5");
	}

	public static void changePassword(DefaultContext context, long userID, String password) throws Throwable {
		throw new UnsupportedOperationException("guest password change: issue 5");
	}
}
