/*
 * Returns a dispatch organisation's code. One query loads every LRP_DispatchOrg row and takes the
 * oid from the table's current row, and a second query reads that organisation's code. An empty
 * string comes back when either query finds nothing.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

/**
 * 用户APP模块——获取调度中心code
 */
public class LRP_GetDispatchOrg implements IUnsafeExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		String sql ="select * from LRP_DispatchOrg" ;
		DataTable proQuery = context.getDBManager().execPrepareQuery(sql, new Object[0]);
		// With no organisations, 0 stays the OID and the code query then looks up OID 0.
		Long dispatchOrg = 0L;
		if(proQuery.size()>0){
			dispatchOrg = proQuery.getLong("oid");
		}
		
		String CodeSql ="select code from LRP_DispatchOrg where oid =  ? " ;
		DataTable CodeQuery = context.getDBManager().execPrepareQuery(CodeSql, new Object[]{dispatchOrg});
		String code="";
		if(CodeQuery.size()>0){
			code = CodeQuery.getString("code");
		}
		return code;
	}
}
