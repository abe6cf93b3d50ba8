/*
 * Keeps a transport order's head Status in step with a status change on one of its transport jobs
 * when the job is saved. It compares the job's original and edited Status, then reads the statuses
 * of the order's other jobs and of the order itself. Unless the early return is taken, it loads
 * the order document in a child context, applies each rule that matches, and saves the document
 * back.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

public class LRP_PreTransportJobSave extends BaseMidFunctionImpl {
	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] params, IExecutor executor) throws Throwable {
			DataTable dtHead = context.getDocument().get("LRP_TransportJob_H");
			
			String orderNo = TypeConvertor.toString(dtHead.getObject(0, "OrderNo"));
			String oid = TypeConvertor.toString(dtHead.getObject(0, "OID"));
			// getOriginalObject gives the value before this edit, so orgStatus and status together
			// describe the transition, for example 710 to 730.
			int orgStatus = TypeConvertor.toInteger(dtHead.getOriginalObject(0, "Status"));
			int status = TypeConvertor.toInteger(dtHead.getObject(0, "Status"));
			// Returns before the order is loaded, so a job at 200 (unless it comes from 900), or one
			// going from 200 to 710, never changes or saves the order.
			if ((status==200 && orgStatus !=900)||(orgStatus ==200 && status==710)) return 0 ;
			
			String tjStatusSql="select h.Status from LRP_TransportJob_H h where  h.OrderNo = ? and h.OID <> ?";
			String toStatusSql="select Status,OID from LRP_TransportOrder_H  where  No = ?";
			
			DataTable tjStatusDt = null;
			DataTable toStatusDt = null;	
			try{
				// Reads the other jobs on the same order; this job's own row is excluded by OID.
				tjStatusDt = context.getDBManager().execPrepareQuery(tjStatusSql, new Object[]{orderNo,oid});
				toStatusDt = context.getDBManager().execPrepareQuery(toStatusSql, new Object[]{orderNo});
			}catch(Throwable e) {
				e.printStackTrace();
				throw e;
			}
			// toStatus is read once and never refreshed, so every rule below tests the order's
			// status as loaded, not as set by an earlier rule.
			int toStatus = TypeConvertor.toInteger(toStatusDt.getObject(0, "Status"));
			int toOID = TypeConvertor.toInteger(toStatusDt.getObject(0, "OID"));

			DefaultContext newContext = new DefaultContext(context);
			LoadData load = new LoadData("LRP_TransportOrder",toOID );

			Document doc = load.load(newContext, null);
			DataTable toHeadDt = doc.get("LRP_TransportOrder_H");

			// flag is true when there is no other job or every other job is above 710. For
			// example, other jobs at 730 and 900 give true, while any job at 710 breaks out with
			// false.
			if (orgStatus ==710 && status==730){
				boolean flag = false;
				if (tjStatusDt.size()==0) {
					flag = true;
				}

				for (int i = 0; i < tjStatusDt.size(); i++) {
					int tjStatus = TypeConvertor.toInteger(tjStatusDt.getObject(i, "Status"));

					if(tjStatus <= 710) {			
						flag = false;
						break;
					}else {
						flag = true;
					}
				}
				if (flag && toStatus == 200) {
					toHeadDt.setInt(0, "Status", 750);
				}
			}

			if (orgStatus ==730 && status==710&& toStatus ==750) {
				toHeadDt.setInt(0, "Status", 200);
			}
			
			// Every other job must be exactly 900, and the order must be at 750, before the order
			// moves to 920.
			if (orgStatus ==730 && status ==900){
				boolean flag = false;
				if (tjStatusDt.size()==0) {
					flag = true;
				}

				for (int i = 0; i < tjStatusDt.size(); i++) {
					int tjStatus = TypeConvertor.toInteger(tjStatusDt.getObject(i, "Status"));

					if(tjStatus != 900) {			
						flag = false;
						break;
					}else {
						flag = true;
					}
				}
				if (flag && toStatus == 750) {
					toHeadDt.setInt(0, "Status", 920);
				}
			}

			if (orgStatus ==900 && status==730&& toStatus ==920) {
				toHeadDt.setInt(0, "Status", 750);
			}
			
			// For 200 to 900 this rule sets an order at 200 to 750. toStatus still holds 200, so
			// the 750 test in the block below fails and the order stops at 750 in this save.
			if (orgStatus ==200 && status ==900&& toStatus ==200) {
				toHeadDt.setInt(0, "Status", 750);
			}
			
			if (orgStatus ==900 && status ==200&& toStatus ==750) {
				toHeadDt.setInt(0, "Status", 200);
			}

			if (orgStatus ==200 && status ==900){
				boolean flag = false;

				if (tjStatusDt.size()==0) {
					flag = true;
				}

				for (int i = 0; i < tjStatusDt.size(); i++) {
					int tjStatus = TypeConvertor.toInteger(tjStatusDt.getObject(i, "Status"));

					if(tjStatus != 900) {			
						flag = false;
						break;
					}else {
						flag = true;
					}
				}

				if (flag && toStatus == 750) {
					toHeadDt.setInt(0, "Status", 920);
				}

			}

			// This also covers an order at 750, giving the same result as the rule above.
			if (orgStatus ==900 && status ==200&& (toStatus ==920 || toStatus ==750)) {
				toHeadDt.setInt(0, "Status", 200);
			}
			
			// The order is saved whenever the early return was not taken, even if no rule changed
			// it.
			SaveData saTo = new SaveData("LRP_TransportOrder",null,doc);
			saTo.save(newContext);
		return null;
	}

}
