/*
 * Extends the platform guest login and picks the user table from the "LoginRole" custom parameter.
 * Drivers and warehouse keepers have their passwords checked here by hashing the entry and
 * querying their own table. All other users fall back to the base check. The role flags are set in
 * doLogin and read in passwordCheck, so passwordCheck sees the role only after doLogin has run on
 * the same instance.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.auth.GuestLogin;
import com.vellelia.yigo.mid.auth.GuestLoginInfo;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.security.MessageDigest;
import java.util.Map;

public class LRP_GuestLogin extends GuestLogin {
	
	/**
	 * These per-instance flags keep the role chosen by doLogin for passwordCheck.
	 */
	private boolean isDriver = false;
	private boolean isWarehouseKeeper = false;

	
	public LRP_GuestLogin(GuestLoginInfo loginInfo) {
		super(loginInfo);
	}	
	
	@Override
	public Object doLogin(DefaultContext context) throws Throwable {		
		Map<String, Object> customParas = loginInfo.getCustomParas();
		// Without a LoginRole entry, the table is left as the base class set it and both flags
		// stay false, so the base password check applies.
		if(customParas!=null && customParas.containsKey("LoginRole")){
			String role = TypeConvertor.toString(customParas.get("LoginRole"));
			// Role names match exactly and are case-sensitive; any other value selects
			// USER_Operator.
			if(role.equals("Driver")){
				isDriver =true;
				super.setUserTableName("LRP_Driver");
			}else if(role.equals("WarehouseKeeper")){
				isWarehouseKeeper =true;
				super.setUserTableName("LRP_WarehouseKeeper");
			}else{
				isDriver =false;
				super.setUserTableName("USER_Operator");
			}
		}
		return super.doLogin(context);		
	}
	
	@Override
	protected void passwordCheck(DefaultContext context) throws Throwable {		
		if(this.isDriver){
			String user = loginInfo.getUser();
			String passWord = loginInfo.getPassword();
			// The entry is hashed the same way LRP_DriverRegister hashed it at registration, so
			// digests compare equal for the same password.
			passWord = shaEncode(passWord);
			String sql = "select oid from LRP_Driver where Enable = 1  and upper(Code)=? and Password=?";
			// The user name is compared case-insensitively by upper-casing both sides, only rows
			// with Enable = 1 qualify, and the password digest must match exactly.
			DataTable dt = context.getDBManager().execPrepareQuery(sql, new Object[]{user.toUpperCase(),passWord });
			// An unknown user and a wrong password give the same message with user code 1.
			if (dt.size() == 0) {
				String errormsg= MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0229", "输入的用户名或者密码错误");				
				throw new CustomUserException(1,errormsg);
			}
		}else if(this.isWarehouseKeeper){
			String user = loginInfo.getUser();
			String passWord = loginInfo.getPassword();
			passWord = shaEncode(passWord);
			String sql = "select oid from LRP_WarehouseKeeper where Enable = 1  and upper(Code)=? and Password=?";
			DataTable dt = context.getDBManager().execPrepareQuery(sql, new Object[]{user.toUpperCase(),passWord });
			if (dt.size() == 0) {
				String errormsg= MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0229", "输入的用户名或者密码错误");				
				throw new CustomUserException(1,errormsg);
			}
		}else{
			// Roles other than the two handled above use the base class's check.
			super.passwordCheck(context);
		}
		
	}
	
	
	/**
	 * Must stay byte-for-byte identical to LRP_DriverRegister's hashing, or stored digests will no
	 * longer match at login.
	 */
	private static String shaEncode(String inStr) throws Exception {
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            throw e;
        }

        byte[] byteArray = inStr.getBytes("UTF-8");
        byte[] md5Bytes = sha.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            int val = ((int) md5Bytes[i]) & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
