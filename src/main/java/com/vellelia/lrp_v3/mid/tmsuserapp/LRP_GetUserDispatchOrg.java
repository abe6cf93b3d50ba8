/*
 * Returns the code of the calling user's default dispatch organization. The organization id is
 * read from user_operator, then its code is read from LRP_DispatchOrg, and an empty string comes
 * back when either lookup finds nothing.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

/**
 * 获得当前用户的默认调度组织
*/
public class LRP_GetUserDispatchOrg implements IUnsafeExtService{
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		Long userID = context.getVE().getEnv().getGuestUserID();     //调用的用户id
		
		String sql1 = "select defaultdispatchorgid from user_operator where oid = ?";
		DataTable dispatchorgidDt = context.getDBManager().execPrepareQuery(sql1,new Object[]{userID});
		
		// Stays 0 when the user row is missing, so the second query then looks up oid 0.
		Long dispatchorgId = 0L;
		if(dispatchorgidDt.size()>0){
			dispatchorgId = dispatchorgidDt.getLong("defaultdispatchorgid");
		}
		
		String CodeSql = "select code from LRP_DispatchOrg where oid =  ? ";
        DataTable CodeQuery = context.getDBManager().execPrepareQuery(CodeSql,new Object[]{dispatchorgId});
        // The result is an empty string, not null, when no organization matches.
        String code = "";
        if(CodeQuery.size()> 0 ){
        	code = CodeQuery.getString("code");
		}
		return code;
	}
}
