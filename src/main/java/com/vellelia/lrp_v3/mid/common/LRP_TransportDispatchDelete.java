/*
 * Deletes transport dispatch bills given as a comma-separated OID list in the first parameter and
 * releases the transport jobs they reference. For each dispatch it collects job OIDs from the
 * dispatch's lines and loads the dispatch to get its No. It refuses the delete if any referenced
 * job's Status is not 710. Otherwise it deletes those jobs' platform reservations, deletes the
 * dispatch document, and sets each job back to 200, guarded by the VERID it read earlier.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.DeleteData;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;

public class LRP_TransportDispatchDelete implements IExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras)
			 throws Throwable {
		ArrayList<Long> IDs = new ArrayList<>();
		
	    String IDString = TypeConvertor.toString(paras.get(0));
	    String[] IDStrings = IDString.split(",");//批量删除IDStrings长度是多个，长度为一则是当前删除的单据OID
	    for(String sID:IDStrings) {
	        try {
	        	Long ID = TypeConvertor.toLong(sID);
	            IDs.add(ID);
	        }catch(Exception e) {
	        	// 跳过无法转换的ID
	        }
	        
	    }
	    // Dispatches are handled one by one, so an exception on a later dispatch is thrown after
	    // earlier ones in the list were already processed.
	    for(Long oID:IDs) {// oID调度单的OID

		    ArrayList<Long> arDelete = new ArrayList<>();//调度单关联的所有作业单OID
			String sql="select TJId from LRP_TransportDJ_L where SOID="+oID;
			DataTable dtOld = context.getDBManager().execPrepareQuery(sql);
			 
			for(int i = 0; i < dtOld.size(); i++) {			
				Long id= TypeConvertor.toLong(dtOld.getObject(i, "TJId"));
				arDelete.add(id);
			}
			// Joins the job OIDs for the IN clause; for example, jobs 11 and 12 give 11,12. A
			// dispatch with no lines leaves this empty and skips the status check.
			String deleteIDs= "";
			for(Long ID:arDelete) {
				deleteIDs += ID +",";
			}
			if (deleteIDs.length() > 0) {
				deleteIDs = deleteIDs.substring(0, deleteIDs.length() -1);
			}
			
			LoadData ld = new LoadData("LRP_TransportDispatch",oID);        	
        	DefaultContext fContext = new DefaultContext(context);
        	Document doc =  ld.load(fContext, null);

			DataTable dtHead = doc.get("LRP_TransportDispatch_H");
			String No=TypeConvertor.toString(dtHead.getObject(0, "No"));

			// dtDelete stays null when there are no jobs, which also skips the status reset below.
			DataTable dtDelete = null;
			if (deleteIDs.length() > 0) {
				
				String errorDetail = "";
				
				sql = "select OID,Status,No,VERID from LRP_TransportJob_H where OID in ("+deleteIDs+")";
				dtDelete = context.getDBManager().execPrepareQuery(sql);
				// Every job not at 710 is collected, so the message lists all offending job
				// numbers, not just the first.
				for(int i = 0; i < dtDelete.size(); i++) {
					if (dtDelete.getInt(i, "Status") != 710) {
						errorDetail = errorDetail + dtDelete.getString(i, "No")+",";
					}
				}

				if (errorDetail.length() > 0) {
					errorDetail = errorDetail.substring(0, errorDetail.length() -1);
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage","Error0054", "删除单据");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage","Error0055", "失败，以下要删除的作业单引用的状态不是已配载");
					throw new CustomUserException(1, errormsg1+No+errormsg2+errorDetail);
				}
			}
			
			// Runs only after the check passed, so a refused dispatch keeps its reservations.
			for(Long RefOID:arDelete) {
				String deleteSql="delete from LRP_PlatformReservation where RefOID =?";
				context.getDBManager().execPrepareUpdate(deleteSql, RefOID);
			}

			DeleteData d = new DeleteData("LRP_TransportDispatch", doc);
			d.delete(fContext);		
			
			
			if (dtDelete != null) {
				//更新作业单状态		
				for(int i = 0; i < dtDelete.size(); i++) {
					// The VERID condition makes the update match no row if the job's VERID changed
					// since the query above. A result below 1 then aborts with that job's No.
					sql = "update LRP_TransportJob_H set Status=200 where OID="+TypeConvertor.toLong(dtDelete.getObject(i, "OID"))
						+" and VERID="+dtDelete.getInt(i, "VERID");
					int result = context.getDBManager().execUpdate(sql);
					if (result < 1) {
						String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage","Error0056", "删除单据");
						String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage","Error0057", "失败，更新引用单据");
						String errormsg3 = MultilingualUtil.getLocaleString(context, "ErrorMessage","Error0058", "的状态失败，可能该单据已经被修改");
						throw new CustomUserException(1,errormsg1+No+errormsg2+dtDelete.getString(i, "No")+errormsg3);
					}
				}
				
			}
			
	    }
		return true;
	}

}
