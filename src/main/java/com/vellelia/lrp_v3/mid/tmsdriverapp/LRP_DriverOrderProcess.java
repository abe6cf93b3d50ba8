/*
 * Moves a driver's current order through its stages. doCmd reads the transport job and dispatch
 * IDs from the DriverCurrentOrder table of the calling document and takes one operation key as its
 * only parameter. Each stage method loads the affected bills (LRP_TransportJob,
 * LRP_TransportDispatch, LRP_TransportOrder) by OID in a context built for that OID, sets status
 * and time fields, and saves them through savebilldata. The arrive and return-bill stages first
 * ask isTJAllFinished or isTJinTOAllFinished whether the sibling jobs are done before touching the
 * dispatch or the order.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.Date;

public class LRP_DriverOrderProcess implements IExtService{

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// Exactly one parameter, the operation key, is accepted; any other count fails with error
		// code 1 before the document is read.
		if(paras.size()!=1){
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0062", "参数错误，请确认！");
		    throw new CustomUserException(1, errormsg);
		}
		// The service needs a caller document whose DriverCurrentOrder table carries the TJHOID
		// and TDHOID columns.
		DataTable dtHead = context.getDocument().get("DriverCurrentOrder");
		long TJOID = dtHead.getLong("TJHOID");
		long TDOID = dtHead.getLong("TDHOID");
		String processKey = TypeConvertor.toString(paras.get(0));
		// 按操作类型（start/depart/arrive/returnbill）更新运输任务、调度单及运输订单
		if(processKey.equalsIgnoreCase("start")){
			processStart(context,TJOID,TDOID);
		}else if(processKey.equalsIgnoreCase("depart")){
			processDepart(context,TJOID,TDOID);
		}else if(processKey.equalsIgnoreCase("arrive")){
			processArrive(context,TJOID,TDOID);
		}else if(processKey.equalsIgnoreCase("returnbill")){
			processReturnBill(context,TJOID);
		}else{
			// The unknown key is appended to the localized text, e.g. "pause" gives the message
			// followed by "pause".
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0101", "未找到操作:");
		    throw new CustomUserException(1, errormsg + processKey);
		}
		
		return null;
	}
	
	// 记录司机开始时间，并更新调度单的司机任务状态
	private void processStart(DefaultContext context,long transjobID,long dispatchID) throws Throwable{
		System.out.println("**************processStart***********");
		// Each bill is loaded and saved in its own context built from its OID, not in the caller's
		// context.
		DefaultContext TJContext = ContextBuilder.getDefaultContext(context,transjobID);
		LoadData TJld = new LoadData("LRP_TransportJob",transjobID);
		
		Document TJdoc = TJld.load(TJContext, null);
		
		// Only the start time is stamped on the job; its Status stays unchanged here, unlike in
		// depart and arrive.
		TJdoc.get(0).setDateTime("DriverStartTime", new Date());
		savebilldata(TJContext,"LRP_TransportJob",TJdoc);
		
		DefaultContext dContext = ContextBuilder.getDefaultContext(context,dispatchID);
		LoadData disld = new LoadData("LRP_TransportDispatch",dispatchID);
		
		Document disdoc = disld.load(dContext, null);
		
		// LRP_DriverReceiveOrder writes 1 or 2 to this same field when the driver accepts or
		// rejects.
		disdoc.get(0).setInt("DriverTaskStatus", 3);
		savebilldata(dContext,"LRP_TransportDispatch",disdoc);
		System.out.println("**************processStartEND***********");		
	}
	
	// 更新运输任务、调度单及运输订单的状态，并记录装货时间
	private void processDepart(DefaultContext context,long transjobID, long dispathID) throws Throwable{
		System.out.println("**************processDepart***********");
		
		DefaultContext TJContext = ContextBuilder.getDefaultContext(context,transjobID);
		LoadData TJld = new LoadData("LRP_TransportJob",transjobID);
		Document TJdoc = TJld.load(TJContext, null);
		// The job goes to 730 and the dispatch to 750, and the load time comes from the server
		// clock.
		TJdoc.get(0).setInt("Status",730);
		TJdoc.get(0).setDateTime("LoadDateTime", new Date());
		savebilldata(TJContext,"LRP_TransportJob",TJdoc);
		
		DefaultContext cContext = ContextBuilder.getDefaultContext(context,dispathID);
		LoadData ld = new LoadData("LRP_TransportDispatch",dispathID);
		Document doc = ld.load(cContext, null);
		doc.get(0).setInt("Status",750);
		
		savebilldata(cContext,"LRP_TransportDispatch",doc);
		
		// The order is found by joining the job's OrderNo to the order's No. With no match the
		// order step is skipped silently, and if several rows come back only the first OID is
		// used.
		String sql = "select distinct TOH.OID from LRP_TransportOrder_H TOH join LRP_TransportJob_H TJH on TOH.No=TJH.OrderNo where TJH.OID=?";
		DataTable dtTOH = context.getDBManager().execPrepareQuery(sql, transjobID);
		
		if(dtTOH.first()==true){
			long tohOID = dtTOH.getLong("OID");
			DefaultContext tohContext = ContextBuilder.getDefaultContext(context,tohOID);
			LoadData tohld = new LoadData("LRP_TransportOrder",tohOID);
			Document tohdoc = tohld.load(tohContext, null);
			tohdoc.get(0).setInt("Status", 750);
			savebilldata(tohContext,"LRP_TransportOrder",tohdoc);
		}
		System.out.println("**************processDepartEND***********");
	}
	
	private void processArrive(DefaultContext context,long transjobID,long dispathID) throws Throwable{
		System.out.println("**************processArrive***********");
		//调整当前运输任务为已完成，到达时间。如果运输任务同时为调度单的最后一个任务则。调度单也更新为已完成
		DefaultContext cContext = ContextBuilder.getDefaultContext(context,transjobID);
		LoadData ld = new LoadData("LRP_TransportJob",transjobID);
		Document doc = ld.load(cContext, null);
		// Status 900 is the value both finish checks test for. The dispatch check reads every
		// linked job's status from the database, including this job's, while the order check skips
		// this job by OID.
		doc.get(0).setInt("Status",900);
		// LastArriveTime and FinishDateTime come from two separate new Date() calls, so they can
		// differ by a few milliseconds.
		doc.get(0).setDateTime("LastArriveTime", new Date());
		doc.get(0).setDateTime("FinishDateTime", new Date());
		savebilldata(cContext,"LRP_TransportJob",doc);
			
		// The dispatch goes to 900 only when every job linked to it through LRP_TransportDJ_L has
		// status 900; with no linked rows the check also returns true.
		if(isTJAllFinished(context,dispathID)){
			DefaultContext dispatchContext = ContextBuilder.getDefaultContext(context,dispathID);
			LoadData dispatchld = new LoadData("LRP_TransportDispatch",dispathID);
			Document dispatchdoc = dispatchld.load(dispatchContext, null);
			dispatchdoc.get(0).setInt("Status",900);
			savebilldata(dispatchContext,"LRP_TransportDispatch",dispatchdoc);
		}		
			
		// The order goes to 920 with both times set when every other job with the same OrderNo is
		// at 900.
		if(isTJinTOAllFinished(context,transjobID)){
			String sql = "select distinct TOH.OID from LRP_TransportOrder_H TOH join LRP_TransportJob_H TJH on TOH.No=TJH.OrderNo where TJH.OID=?";
			DataTable dtTOH = context.getDBManager().execPrepareQuery(sql, transjobID);
			if(dtTOH.first()==true){
				long tohOID = dtTOH.getLong("OID");
			
				DefaultContext tohContext = ContextBuilder.getDefaultContext(context,tohOID);
				LoadData tohld = new LoadData("LRP_TransportOrder",tohOID);
			
				Document tohdoc = tohld.load(tohContext, null);
				tohdoc.get(0).setInt("Status", 920);
				tohdoc.get(0).setDateTime("FinishDateTime", new Date());
				tohdoc.get(0).setDateTime("LastArriveTime", new Date());
				savebilldata(tohContext,"LRP_TransportOrder",tohdoc);
			}
		}
		System.out.println("**************processArriveEND***********");
	}
	
	/**
	 * Only the order changes here: if every other job of the same OrderNo is at 900, the order
	 * moves to 940 and gets DeliveryResultTime, while the job and dispatch stay as they are.
	 */
	private void processReturnBill(DefaultContext context,long transjobID) throws Throwable{
		System.out.println("**************processReturnBill***********");
		// 如果运输任务同时为运输单的最后一个签收。运输订单更新为已回单
		if(isTJinTOAllFinished(context,transjobID)){
			String sql = "select distinct TOH.OID from LRP_TransportOrder_H TOH join LRP_TransportJob_H TJH on TOH.No=TJH.OrderNo where TJH.OID=?";
			DataTable dtTOH = context.getDBManager().execPrepareQuery(sql, transjobID);
			
			if(dtTOH.first()==true){
				long tohOID = dtTOH.getLong("OID");
				DefaultContext tohContext = ContextBuilder.getDefaultContext(context,tohOID);
			
				LoadData tohld = new LoadData("LRP_TransportOrder",tohOID);
			
				Document tohdoc = tohld.load(tohContext, null);
				tohdoc.get(0).setInt("Status", 940);
				tohdoc.get(0).setDateTime("DeliveryResultTime", new Date());
				
				savebilldata(tohContext,"LRP_TransportOrder",tohdoc);
			}
		}
		
		System.out.println("**************processReturnBillEND***********");		
	}
	
	/**
	 * This is the shared save step for all four stages; the key passed in must match the data
	 * object the document was loaded from.
	 */
	private void savebilldata(DefaultContext context,String dataobject,Document doc) throws Throwable{
		SaveData sa = new SaveData(dataobject,null,doc);
		sa.save(context);
	}
	
	//判断运输调度单上的任务是全部完成
	private boolean isTJAllFinished(DefaultContext context,long dispathID) throws Throwable{
		String sql = "select TJH.status from LRP_TransportDJ_L TDL join LRP_TransportJob_H TJH on TJH.oid=TDL.TJId where TDL.soid=?";
		DataTable dtTJH = context.getDBManager().execPrepareQuery(sql,dispathID);
		// The rows are rewound before iterating. For example, linked statuses 900 and 750 return
		// false at the second row, and an empty result returns true.
		dtTJH.beforeFirst();
		while(dtTJH.next()){
			if(dtTJH.getInt("status") != 900 ){
				return false;
			}
		}
		return true;
	}
	//判断运输订单下除当前任务外的所有运输任务是否完成
	private boolean isTJinTOAllFinished(DefaultContext context,long transjobID) throws Throwable{
		// If the subquery finds no order head joined to this job, the outer query matches nothing
		// and the method returns true.
		String sql = "select OID,status from LRP_TransportJob_H where OrderNo=(select TJH.OrderNo from LRP_TransportOrder_H TOH join LRP_TransportJob_H TJH on TOH.No=TJH.OrderNo where TJH.OID=?)";
		DataTable dtTJH = context.getDBManager().execPrepareQuery(sql, transjobID);
		dtTJH.beforeFirst();
		while(dtTJH.next()){
			// Rows with the current job's OID are skipped, e.g. job 11 (current, status 730) and
			// job 12 (900) give true; an order with this job alone is always treated as finished.
			if(dtTJH.getLong("OID").compareTo(transjobID) == 0){
				continue;
			}else{
				if(dtTJH.getInt("status") != 900){
					return false;
				}
			}
		}
		return true;
		
	}
}
