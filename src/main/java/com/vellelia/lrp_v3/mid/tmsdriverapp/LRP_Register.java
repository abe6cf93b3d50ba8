/*
 * Checks a registration request without writing anything. It rejects a mobile number already used
 * by any LRP_Driver, then rejects a verification code that does not match that mobile or has
 * expired. It returns true only when both checks pass.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Date;

public class LRP_Register implements IUnsafeExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		String mobile = TypeConvertor.toString(paras.get(0));
		String code = TypeConvertor.toString(paras.get(1));
		// The check covers every LRP_Driver row with this mobile, whether enabled or not.
		String mobileSql= "select * from LRP_Driver where Mobile = ?";
		DataTable mobileQuery= context.getDBManager().execPrepareQuery(mobileSql, new Object[] {mobile });
		if(mobileQuery.size() !=0){
			String errormsg= MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0109", "手机号已注册，请重新确认!");			
			throw new CustomUserException(1,errormsg);
		}
		
		// A code is accepted up to and including its ExpireTime, compared with the server's
		// current time; the code must also belong to the same mobile.
		String codeStr = "select code from LRP_VerificationCode where code = ? and Mobile = ? and ExpireTime >= ?";
		DataTable codeQuery = context.getDBManager().execPrepareQuery(codeStr, new Object[] {code,mobile,new Date() });
		if(codeQuery.size() == 0){	
			String errormsg= MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0110", "验证码已过期或输入不正确!");
			throw new CustomUserException(1,errormsg);
		}
		return true;
	}

}
