/*
 * Updates the linked driver record when a driver application document changes status. It compares
 * the head row's current Status with its original value to find the transition. It then opens a
 * context for the driver's id, loads the LRP_Driver document when that context holds none, edits
 * it and saves it. At most one branch can match per call, since each branch checks a different
 * pair of old and new values.
 */
package com.vellelia.lrp_v3.mid.employeemanage;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.Hashtable;

public class LRP_UpdateDriverByApply extends BaseMidFunctionImpl{
	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor object) throws Throwable {
		DataTable dtHead = context.getDocument().get("LRP_DriverApply_H");
		DataTable dtDetail = context.getDocument().get("LRP_DriverApply_DspOrg");
		// The head table must have a row, and first() positions on it so the later reads use that
		// row.
		if (!dtHead.first()) {
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0219","未取得审核单信息");
			throw new CustomUserException(1,errormsg);
		}
		long driverId = dtHead.getLong("DriverId");
		// An application with no driver (id zero or below) changes nothing and returns true, while
		// every other path returns null.
		if(driverId <= 0) return true;
		
		// Going from 1020 to 1050 sets the driver's ApprovalStatus to 30 and adds each dispatch
		// organisation from the application detail that the driver does not already have.
		if (dtHead.getInt("Status") == 1050 && TypeConvertor.toInteger(dtHead.getOriginalObject("Status")) == 1020) {
			// 审核通过
			DefaultContext nContext = ContextBuilder.getDefaultContext(context,driverId);
			Document doc = nContext.getDocument();
			if (doc == null) {
				LoadData ld = new LoadData("LRP_Driver",driverId);
				doc = ld.load(nContext, null);
			}
			DataTable dthead = doc.get("LRP_Driver");
			//司机明细
			DataTable dtorg = doc.get("LRP_Driver_Org");
			// Maps each existing org row's OID to its DispatchOrgID; only the values are
			// consulted, through containsValue, so the check is by organisation id.
			Hashtable<Long, Long> hs = new Hashtable<Long, Long>();
			dtorg.beforeFirst();
			while (dtorg.next()) {
				hs.put(dtorg.getLong("OID"), dtorg.getLong("DispatchOrgID"));
			}
			dthead.setInt("ApprovalStatus", 30);
			dtDetail.beforeFirst();
			while (dtDetail.next()) {
				long dispatchorg = dtDetail.getLong("DispatchOrg");
				if (hs.containsValue(dispatchorg)) {
					continue;
				}
				// afterLast before insert appends the row at the end of the org table, and the new
				// row receives only the organisation id.
				dtorg.afterLast();
				dtorg.insert();
				dtorg.setLong("DispatchOrgId", dispatchorg);
			}
			SaveData sa = new SaveData("LRP_Driver",null,doc);
			sa.save(nContext);
		}
		
		
		// Going from 1020 to 1090 sets the driver's ApprovalStatus to -1.
		if (dtHead.getInt("Status") == 1090 && TypeConvertor.toInteger(dtHead.getOriginalObject("Status")) == 1020) {
			// 审核驳回
			DefaultContext nContext = ContextBuilder.getDefaultContext(context,driverId);
			Document doc = nContext.getDocument();
			if (doc == null) {
				LoadData ld = new LoadData("LRP_Driver",driverId);
				doc = ld.load(nContext, null);
			}
			DataTable dthead = doc.get("LRP_Driver");
			dthead.setInt("ApprovalStatus",-1);
			SaveData sa = new SaveData("LRP_Driver",null,doc);
			sa.save(nContext);
		}
		// Returning to 1020 from 1050 or 1090 sets ApprovalStatus to 20, as the 1010 to 1020
		// submit below does; organisations added on approval stay in place.
		if (dtHead.getInt("Status") == 1020 && (TypeConvertor.toInteger(dtHead.getOriginalObject("Status")) == 1050 || TypeConvertor.toInteger(dtHead.getOriginalObject("Status")) == 1090) ) {
			// 单据回滚
			DefaultContext nContext = ContextBuilder.getDefaultContext(context,driverId);
			Document doc = nContext.getDocument();
			if (doc == null) {
				LoadData ld = new LoadData("LRP_Driver",driverId);
				doc = ld.load(nContext, null);
			}
			DataTable dthead = doc.get("LRP_Driver");
			dthead.setInt("ApprovalStatus",20);
			SaveData sa = new SaveData("LRP_Driver",null,doc);
			sa.save(nContext);
		}
		if (dtHead.getInt("Status") == 1020 && TypeConvertor.toInteger(dtHead.getOriginalObject("Status")) == 1010) {
			// 提交审核
			DefaultContext nContext = ContextBuilder.getDefaultContext(context,driverId);
			Document doc = nContext.getDocument();
			if (doc == null) {
				LoadData ld = new LoadData("LRP_Driver",driverId);
				doc = ld.load(nContext, null);
			}
			DataTable dthead = doc.get("LRP_Driver");
			dthead.setInt("ApprovalStatus",20);
			SaveData sa = new SaveData("LRP_Driver",null,doc);
			sa.save(nContext);
		}
		
		return null;
	}

}
