/*
 * Stand-in for the host middleware's guest login (sign-in, not rebuilt): checks the password
 * (by default against USER_Operator through GuestUtil), finds the user's OID in the user table by
 * code, writes a login record (SYS_GuestLoginRecord) and makes the user the session's guest user.
 * Returns the guest user id. Not the host's code.
 */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.Date;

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
		passwordCheck(context);
		long userID = userID(context), oid = context.applyNewOID();
		context.getDBManager().execPrepareUpdate(
				"insert into SYS_GuestLoginRecord (OID, SOID, UserID, UserTable, LoginTime) values (?, ?, ?, ?, ?)",
				oid, oid, userID, userTableName, new Date());
		context.getEnv().setGuestUserID(userID);
		return userID;
	}

	protected void passwordCheck(DefaultContext context) throws Throwable {
		long userID = userID(context);
		if (userID <= 0 || !GuestUtil.checkPassword(context, userID, loginInfo.getPassword()))
			throw new MidCoreException(1, "wrong user or password");
	}

	private long userID(DefaultContext context) throws Throwable {
		DataTable dt = context.getDBManager().execPrepareQuery(
				"select OID from " + userTableName + " where upper(Code)=?", loginInfo.getUser().toUpperCase());
		return dt.size() == 0 ? 0 : dt.getLong("OID");
	}
}
