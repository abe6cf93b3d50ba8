/*
 * Changes the current warehouse keeper's password. The old password is checked by hashing it and
 * looking for a matching LRP_WarehouseKeeper row under the ID from getGuestUserID. The new entry
 * must equal its confirmation, and its hash is then stored.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 *仓管员修改密码
 * 
 */
public class LRP_WarehouseKeeperModifyPassWord implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras)	throws Throwable {
		
		String orgPassword = TypeConvertor.toString(paras.get(0));
		String newPassword = TypeConvertor.toString(paras.get(1));
		String confirmPassword = TypeConvertor.toString(paras.get(2));
		
		long guestOID = context.getEnv().getGuestUserID();
		String oldCodedPassword = shaEncode(orgPassword);
		
		//首先判断输入的旧密码是否正确
		String sql = "select oid from LRP_WarehouseKeeper where OID=" + guestOID + " and Password='" + oldCodedPassword + "'";
		DataTable dtOld = context.getDBManager().execPrepareQuery(sql);
		// A wrong old password is reported first, even when the new and confirmation entries also
		// differ.
		if(dtOld.size()==0)	
		{
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0053", "输入的旧密码错误");
			throw new CustomUserException(1, errormsg);}
		
		// The comparison is exact and case-sensitive, on the raw strings before hashing.
		if(!newPassword.equals(confirmPassword))	
		{
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0100", "两次输入的密码不一致");
			throw new CustomUserException(1, errormsg);
		}
		
		//仓库员的密码加密
		newPassword=shaEncode(newPassword);
		
		sql = "update LRP_WarehouseKeeper set Password='"+newPassword+"' where OID="+guestOID;
		
		context.getDBManager().execPrepareUpdate(sql);
		
		return true;
	}
	
	/**
	 * 仓库员的密码加密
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
			// Masking turns the signed byte into the range 0 to 255; for example, -1 becomes 255
			// and prints as ff.
			int val = ((int) md5Bytes[i]) & 0xff;
			// Values below 16 print as one hex digit, so a leading zero is added: 10 gives 0a,
			// which keeps two characters per byte.
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

}
