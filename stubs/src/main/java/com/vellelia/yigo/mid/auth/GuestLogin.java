/* Stand-in for the host middleware's guest login (sign-in, not rebuilt). Not the host's code. */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yigo.mid.base.DefaultContext;

public class GuestLogin {
	protected final GuestLoginInfo loginInfo;
	private String userTableName = "USER_Operator";

	public GuestLogin(GuestLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	protected void setUserTableName(String userTableName) {
		this.userTableName = userTableName;
	}

	protected String getUserTableName() {
		return userTableName;
	}

	public Object doLogin(DefaultContext context) throws Throwable {
		throw new UnsupportedOperationException("guest login: issue 5");
	}

	protected void passwordCheck(DefaultContext context) throws Throwable {
		throw new UnsupportedOperationException("guest password check: issue 5");
	}
}
