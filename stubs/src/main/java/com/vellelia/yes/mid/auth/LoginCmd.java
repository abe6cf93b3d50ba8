/*
 * Stand-in for the host's operator sign-in command (plain stand-in, not the host's code): checks the
 * password stored for the operator code in SYS_Operator and gives the operator's OID. The other
 * arguments are session options the stand-in does not use.
 */
package com.vellelia.yes.mid.auth;

import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.Objects;

public class LoginCmd {
	private final String userName;
	private final String password;

	public LoginCmd(String userName, String password, int mode, long clientID, long orgID, Object paras, Object locale,
			int loginType, Object extra) {
		this.userName = userName;
		this.password = password;
	}

	public Object doCmd(DefaultContext context) throws Throwable {
		DataTable dt = context.getDBManager().execPrepareQuery("select OID, Password from SYS_Operator where Code=?", userName);
		if (dt.isEmpty() || !Objects.equals(dt.getString("Password"), password))
			throw new CoreException(1, "用户名或密码错误");
		return dt.getLong("OID");
	}
}
