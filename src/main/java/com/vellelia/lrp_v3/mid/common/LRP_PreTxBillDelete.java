/*
 * Before a warehouse transaction bill is deleted, resets the head Status of its source record to
 * 200 when no other bill still refers to that source. It takes the source OID from the first
 * detail row and counts other transaction bills whose lines point to it. The bill's TxTypeCode
 * chooses which head table gets the update.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LRP_PreTxBillDelete extends BaseMidFunctionImpl {
	public Object evalImpl(String name, DefaultContext context, Object[] params, IExecutor executor) throws Throwable{
		DataTable dtHead = context.getDocument().get("LRP_WMTx_H");
		DataTable dtDetail = context.getDocument().get("LRP_WMTx_L");	
		String strTxTypeCode = dtHead.getString(0, "TxTypeCode");
		Long OID = dtHead.getLong("OID");
		// Only the first detail row's SrcRefSOID is used as the source for the whole bill.
		Long strSrcRefSOID = dtDetail.getLong(0, "SrcRefSOID");
		
		// count(distinct h.OID) counts bills, not lines. This bill is excluded, so num 0 means no
		// other bill references the source.
		String sql = new StringBuilder().append("select count(distinct(h.OID)) as num from LRP_WMTX_h h join LRP_WMTX_L l on h.oid=l.SOID")
				.append(" where l.SrcRefSOID=? and h.oid<>").append(OID).toString();
		
		DataTable tb = null;
		tb = context.getDBManager().execPrepareQuery(sql,strSrcRefSOID);
		tb.first();
		Long num = TypeConvertor.toLong(tb.getObject(0,"num")) ;
		
		String formkey = "";
		String sSql="";
		
		// Codes are matched case-insensitively. A code other than 101, 103, 104, 201, 202, 204 or
		// 205 leaves sSql empty, and the guard below then runs no update.
		if(strTxTypeCode.equalsIgnoreCase("101")){
			formkey = "V_Tx101";
			sSql="update LRP_InboundNotice_H set Status=200 where OID=?";
		}
		if(strTxTypeCode.equalsIgnoreCase("103")){
			formkey = "V_Tx103";
			sSql="update LRP_ReturnNotice_H set Status=200 where OID=?";
		}
		if(strTxTypeCode.equalsIgnoreCase("104")){
			formkey = "V_Tx104";
			sSql="update LRP_CrossDocking_H set Status=200 where OID=?";
		}
		if(strTxTypeCode.equalsIgnoreCase("201")){
			formkey = "V_Tx201";
			sSql="update LRP_OutboundNotice_H set Status=200 where OID=?";
		}
		if(strTxTypeCode.equalsIgnoreCase("202")){
			formkey = "V_Tx202";
			sSql="update LRP_Wave_H set Status=200 where OID=?";
		}
		if(strTxTypeCode.equalsIgnoreCase("204")){
			formkey = "V_Tx204";
			sSql="update LRP_KittingNotice_H set Status=200 where OID=?";
		}
		if(strTxTypeCode.equalsIgnoreCase("205")){
			formkey = "V_Tx205";
			sSql="update LRP_BackNotice_H set Status=200 where OID=?";
		}
		
		if(num == 0){			
			if (sSql.length()>0)context.getDBManager().execPrepareUpdate(sSql,strSrcRefSOID);
		}
		return null;
	}
}
