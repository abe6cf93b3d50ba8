/*
 * Checks a wave document before it is saved and moves the outbound notices it references between
 * status 200 and status 300. It gathers the NoticeLineSOID of each detail row and rejects the save
 * if any ID repeats. For a document already in the database, it compares those IDs with the stored
 * detail rows, which leaves two lists: the IDs being added and the IDs being removed. Added
 * notices must be at status 200 and removed ones at 300, and all checks finish before any update
 * runs. Each notice's status is then switched by an update guarded on its VERID, and an update
 * that matches no row aborts with an error.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

public class LRP_WavePreSave  extends BaseMidFunctionImpl{

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor executor) throws Throwable {

		DataTable headdt = context.getDocument().get("LRP_Wave_H");
		DataTable detaildt = context.getDocument().get("LRP_Wave_Notice_L");
		// The header OID identifies this wave's detail rows already stored in the database, which
		// are read below.
		Long OID = headdt.getLong(0, "OID");
		
		ArrayList<Long> arAddNew = new ArrayList<Long>();
		ArrayList<Long> arDelete = new ArrayList<Long>();
		
		//检查明细不允许重复;同时准备新增数组
		String errorDetail = "";
		// Builds arAddNew without duplicates and records the 1-based row numbers that repeat an
		// earlier ID. For example, IDs 5, 7, 5 give arAddNew [5, 7] and errorDetail "3,", so the
		// message names row 3.
		for(int i=0;i<detaildt.size();i++){
			boolean b = false;
			Long id = detaildt.getLong(i, "NoticeLineSOID");
			for(int j=0;j<arAddNew.size();j++){
				if(arAddNew.get(j).equals(id)){
					errorDetail += (i+1)+","	;
					b = true;
				}
			}
			if(!b){
				arAddNew.add(id);
			}
		}
		if(errorDetail.length() > 0){
			// Drops the trailing comma left by the loop above.
			errorDetail = errorDetail.substring(0,errorDetail.length()-1);
			String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0213","保存失败，第");			
			String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0214","条明细引用的出库订单重复");
			throw new CustomUserException(1,errormsg1+ errorDetail + errormsg2);
		}
		
		//除新增单据外，与原来单据的明细进行比较。
		if(context.getDocument().isNew() == false){
			String sql = "select NoticeLineSOID from LRP_Wave_Notice_L where SOID=" + OID;
			DataTable dtOld = context.getDBManager().execPrepareQuery(sql);
			
			// Each stored ID that is still referenced is taken out of arAddNew, so unchanged
			// references get no status change, and each stored ID no longer referenced goes to
			// arDelete. For example, stored [5, 9] against current [5, 7] leaves arAddNew [7] and
			// arDelete [9].
			for(int i=0;i<dtOld.size();i++){
				boolean b = false;
				Long id  = TypeConvertor.toLong(dtOld.getObject(i, "NoticeLineSOID"));
				for(int j=0;j<arAddNew.size();j++){
					if(arAddNew.get(j).equals(id)){
						arAddNew.remove(j);
						b = true;
						break;
					}
				}
				if(!b){
					arDelete.add(id);
				}
			}
		}
		
		// Comma-joined ID lists for the IN clauses below; an empty list skips its query and its
		// updates.
		String newIDs = "" ;
		for(Long ID : arAddNew){
			newIDs += ID + ",";
		}
		if(newIDs.length()>0) newIDs = newIDs.substring(0,newIDs.length()-1);
		
		String deleteIDs = "" ;
		for(Long ID : arDelete){
			deleteIDs += ID + ",";
		}
		if(deleteIDs.length()>0) deleteIDs = deleteIDs.substring(0,deleteIDs.length()-1);
		
		DataTable dtAddNew = null;
		DataTable dtDelete = null;
		
		if(newIDs.length() > 0){
			errorDetail = "";
			String sql = "select OID,Status,No,VERID from LRP_OutboundNotice_H where OID in("+ newIDs +")";
			dtAddNew = context.getDBManager().execPrepareQuery(sql);
			for(int i=0;i<dtAddNew.size();i++){
				// Every notice not at status 200 is collected, so one error lists all offending
				// order numbers.
				if(dtAddNew.getInt(i, "Status")!=200){
					errorDetail += dtAddNew.getString(i, "No") + ",";
				}
			}
			if(errorDetail.length() > 0 ){
				errorDetail = errorDetail.substring(0,errorDetail.length()-1);
				String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0215","以下要新增的出库订单引用的状态不是已确认");				
				throw new CustomUserException(1,errormsg+ errorDetail);
			}
		}
		
		if(deleteIDs.length() > 0){
			errorDetail = "";
			String sql = "select OID,Status,No,VERID from LRP_OutboundNotice_H where OID in("+ deleteIDs +")";
			dtDelete = context.getDBManager().execPrepareQuery(sql);
			for(int i=0;i<dtDelete.size();i++){
				// Notices being removed must currently be at status 300, the state the add path
				// sets.
				if(dtDelete.getInt(i, "Status")!=300){
					errorDetail += dtDelete.getString(i, "No") + ",";
				}
			}
			if(errorDetail.length() > 0 ){
				errorDetail = errorDetail.substring(0,errorDetail.length()-1);
				String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0216","以下要删除的出库订单引用的状态不是已建波");				
				throw new CustomUserException(1,errormsg+ errorDetail);
			}
		}
		
		//更新新增的单据，状态改为已建波。
		if(dtAddNew!=null){
			for(int i=0;i<dtAddNew.size();i++){
				// Optimistic check: the row matches only if VERID still equals the value read
				// above. A result of 0 means the notice changed in the meantime, and the save is
				// aborted.
				String sql = "update LRP_OutboundNotice_H set Status=300, VERID=VERID+1 where OID=" + TypeConvertor.toLong(dtAddNew.getObject(i, "OID")) + " and VERID=" + dtAddNew.getInt(i, "VERID");
				int result = context.getDBManager().execUpdate(sql);
				if(result < 1){
					String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0217","更新引用单据");					
					String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0218","的状态失败，可能该单据已经被修改");
					throw new CustomUserException(1,errormsg1+ dtAddNew.getString(i, "No")+ errormsg2);
				}
			}
		}
		
		//更新被删除的单据，状态改成已确认。
		if(dtDelete!=null){
			for(int i=0;i<dtDelete.size();i++){
				// Puts a removed notice back to status 200, under the same VERID match as the add
				// path.
				String sql = "update LRP_OutboundNotice_H set Status=200 where OID=" + TypeConvertor.toLong(dtDelete.getObject(i, "OID")) + " and VERID=" + dtDelete.getInt(i, "VERID");
				int result = context.getDBManager().execUpdate(sql);
				if(result < 1){
					String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0217","更新引用单据");					
					String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0218","的状态失败，可能该单据已经被修改");
					throw new CustomUserException(1,errormsg1+ dtDelete.getString(i, "No")+ errormsg2);
				}
			}
		}
		return true;
	}

}
