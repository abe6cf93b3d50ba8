/*
 * Checks an income statement's detail rows before saving and updates the referenced income lines
 * to match. Statements with Status above 100 skip all work. Otherwise, detail rows that reference
 * the same income line fail the save. For a statement already saved, the rows are compared with
 * the stored lines to find added, changed and removed ones. Added lines that some saved statement
 * already references also fail the save. Otherwise the collected updates run only at the end,
 * after every check has passed.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

public class LRP_IncomeStatement_PreSave extends BaseMidFunctionImpl{
	
	public Object evalImpl(String name, DefaultContext context, Object[] params, IExecutor executor) throws Throwable {
		
		DataTable headDt = context.getDocument().get("LRP_IncomeStatement_H");
		DataTable detailDt = context.getDocument().get("LRP_IncomeStatement_L");
		Long oID = headDt.getLong(0, "OID");
		Integer status = headDt.getInt(0, "Status");
		// arAddNew and arChange hold row indexes into detailDt, while arDelete holds row indexes
		// into dtOld.
		ArrayList<Integer> arAddNew = new ArrayList<Integer>();
		ArrayList<Integer> arDelete = new ArrayList<Integer>();
		ArrayList<Integer> arChange = new ArrayList<Integer>();
		// Status above 100 returns before any check or update.
		if(status>100){
			return true;
		}
		String errorDetail = "";
		String sql = "";
		DataTable dtOld = null;
		String errormsg ="";
		String errormsg1 ="";
		String errormsg2 ="";
		ArrayList<String> arSql = new ArrayList<String>();
		
		// Collect distinct detail rows; rows referencing an already listed income line are reported as duplicates
		for(int i = 0;i<detailDt.size();i++){
			boolean bfind = false;
			Long lineId = detailDt.getLong(i, "IncomeLineId");
			// Example: IncomeLineIds 5, 7, 5 keep rows 0 and 1, and the third row is reported as
			// "3," in errorDetail.
			for(int j=0;j<arAddNew.size();j++){
				if(detailDt.getLong(arAddNew.get(j), "IncomeLineId").equals(lineId)){
					errorDetail = errorDetail+(i+1)+",";
					bfind = true;
				}
			}
			if(!bfind){
				arAddNew.add(i);
			}
		}
		if(errorDetail.length()>0){
			
			errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0149","保存失败，第");
			errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0150","条明细引用的收入明细重复");
			throw (new CustomUserException(1,errormsg1+errorDetail+errormsg2));		
		}
		// Compare with the saved lines: matched rows leave arAddNew (and go to arChange if the amount differs), unmatched saved rows are deleted
		if(!context.getDocument().isNew()){
			sql = "select IncomeLineId,AdjustAmount from LRP_IncomeStatement_L where SOID="+oID;
			dtOld = context.getDBManager().execPrepareQuery(sql);
			for(int i=0;i<dtOld.size();i++){
				boolean bfind = false;
				Long lineId = TypeConvertor.toLong(dtOld.getObject(i, "IncomeLineId"));
				for(int j=0;j<arAddNew.size();j++){
					if(detailDt.getLong(arAddNew.get(j), "IncomeLineId").equals(lineId)){
						System.out.print(detailDt.getNumeric(arAddNew.get(j), "AdjustAmount")+"||"+dtOld.getNumeric(i, "AdjustAmount"));
						// A saved line is listed as changed only when its AdjustAmount differs by
						// compareTo, so a difference in scale alone does not count.
						if(detailDt.getNumeric(arAddNew.get(j), "AdjustAmount").compareTo(dtOld.getNumeric(i, "AdjustAmount"))!=0){
							arChange.add(arAddNew.get(j));
						}
						// Removing at j and breaking at once keeps the loop indexes valid. The
						// duplicate check above means each saved line can match at most one
						// remaining row.
						arAddNew.remove(j);
						bfind = true;
						break;
					}
				}
				if(!bfind){
					arDelete.add(i);
				}
			}
		}
		if(arAddNew.size()>0){
			String newIDs = "";
			for(Integer newIndex:arAddNew){
				newIDs = newIDs+detailDt.getLong(newIndex,"IncomeLineId")+",";
			}
			// Drops the trailing comma, so "12,15," becomes "12,15" for the IN list.
			newIDs = newIDs.substring(0, newIDs.length()-1);
			sql = "select ex.Name from LRP_IncomeStatement_L l join LRP_IncomeLine o on o.oid = l.IncomeLineId join LRP_Income ex on ex.oid = IncomeId where l.IncomeLineId in(" +
			newIDs+")";
			DataTable dtAddNew = context.getDBManager().execPrepareQuery(sql);
			// Any saved statement line that already references one of these income lines fails the
			// save, with the names joined by commas.
			if(dtAddNew.size()>0){
				errorDetail = "";
				for(int i=0;i<dtAddNew.size();i++){
					errorDetail = errorDetail+TypeConvertor.toString(dtAddNew.getObject(i,"Name"))+",";
				}
				errorDetail = errorDetail.substring(0,errorDetail.length()-1);
				errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0151","保存失败，下列收入明细已经被其他的对帐单引用 ：");
				throw (new CustomUserException(1,errormsg+errorDetail));
			}
			for(Integer newIndex:arAddNew){
				
				// A newly attached line gets Status 960 and the row's AdjustAmount, a changed line
				// gets only the amount, and a removed line goes back to Status 200.
				sql = "update LRP_IncomeLine set Status=960,AdjustAmount="+detailDt.getNumeric(newIndex, "AdjustAmount")+ " where oid="+detailDt.getLong(newIndex,"IncomeLineId");
				arSql.add(sql);
			}
		}
		if(arChange.size()>0){
			for(Integer changeIndex:arChange){
				sql = "update LRP_IncomeLine set AdjustAmount="+detailDt.getNumeric(changeIndex, "AdjustAmount")+ " where oid="+detailDt.getLong(changeIndex,"IncomeLineId");
				arSql.add(sql);
			}
		}
		if(arDelete.size()>0){
			for(Integer deleteIndex:arDelete){
				// arDelete is filled only in the branch where dtOld is loaded, so dtOld is set
				// whenever this loop runs.
				Long lineId = dtOld.getLong(deleteIndex, "IncomeLineId");
				
				sql = "update LRP_IncomeLine set Status=200 where oid="+lineId;
				arSql.add(sql);
			}
		}
		// A failed check throws before this loop, so it leaves LRP_IncomeLine as it was.
		for(String runSql:arSql){
			context.getDBManager().execUpdate(runSql);
		}
				
		return true;
	}

}
