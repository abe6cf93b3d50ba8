/*
 * Stand-in for the host middleware's guest password helpers (sign-in, not rebuilt): a guest's
 * password is kept in USER_Operator.Password encrypted by the PublicKey system parameter and
 * checked by decrypting it with the PrivateKey. Not the host's code.
 */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAClientUtil;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;
import com.vellelia.yigo.struct.datatable.DataTable;

public class GuestUtil {
	public static boolean checkPassword(DefaultContext context, long userID, String password) throws Throwable {
		DataTable dt = context.getDBManager().execPrepareQuery("select Password from USER_Operator where OID=?", userID);
		if (dt.size() == 0 || dt.getString("Password") == null || password == null)
			return false;
		try {
			return password.equals(RSAClientUtil.decryptByPrivate(SysPara.getInstance().get("PrivateKey"), dt.getString("Password")));
		} catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	public static void changePassword(DefaultContext context, long userID, String password) throws Throwable {
		context.getDBManager().execPrepareUpdate("update USER_Operator set Password=? where OID=?",
				RSAMidUtil.encryptByPublic(SysPara.getInstance().get("PublicKey"), password), userID);
	}
}
