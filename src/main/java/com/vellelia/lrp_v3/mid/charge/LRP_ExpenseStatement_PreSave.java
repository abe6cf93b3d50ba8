/*
 * Validates an expense statement before it is saved, then updates the expense lines it references
 * to match. It rejects a statement whose detail rows reference the same expense line twice, or
 * that adds a line already referenced by detail rows in the database. Detail rows are sorted into
 * three index lists: newly added, changed adjustment, and dropped since the stored version. One
 * update per entry runs only after every check has passed. A statement whose header Status exceeds
 * 100 is accepted with no check or update.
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

public class LRP_ExpenseStatement_PreSave extends  BaseMidFunctionImpl {
	//保存前判断  (1)  在同一条件下有2行账单是一样的   (2)  一个账单的条目被其他的对账单引用
	@SuppressWarnings({ "unused", "deprecation" })
	public Object evalImpl(String name, DefaultContext context, Object[] params, IExecutor executor) throws Throwable
	{
		DataTable headdt = context.getDocument().get("LRP_ExpenseStatement_H");
		DataTable detaildt = context.getDocument().get("LRP_ExpenseStatement_L");
		Long oID = headdt.getLong(0, "OID");
		Integer status = headdt.getInt(0, "Status");
		// Row indexes into detaildt. It first holds every row with a distinct ExpenseLineId, and
		// is later pruned to rows not already stored for this statement.
		ArrayList<Integer> arAddNew= new ArrayList<Integer>();
		// Row indexes into dtOld for stored lines no longer present in the document.
		ArrayList<Integer> arDelete=new ArrayList<Integer>();
		// Row indexes into detaildt whose AdjustAmount differs from the stored value for the same
		// line.
		ArrayList<Integer> arChange=new ArrayList<Integer>();
		if(status> 100) 
		{
			return true;
		}
		//(1)  在同一条件下有2行账单是一样的 (AdjustAmount不验证)，重复下标返回
		int i=0;
		String errorDetail="";
		// Keeps the first row of each ExpenseLineId and records every later copy by its 1-based
		// row number. For IDs 5, 7, 5 the third row is a copy, so errorDetail becomes "3," and the
		// save fails.
		while(i<detaildt.size())
		{
			boolean find=false;
			Long  lineId=detaildt.getLong(i,"ExpenseLineId");
			for (int j=0;j<arAddNew.size();j++)
			{
				Long lineIDi=detaildt.getLong(arAddNew.get(j),"ExpenseLineId");
				if(lineIDi.equals(lineId))
				{
					errorDetail+=(i+1)+",";
					find=true;
				}
			}
			if(!find)
			{
				arAddNew.add(i);
			}
			i++;
		}
		if(errorDetail.length()>0)
		{
			// Drops the trailing comma before the row list is placed between the two localized
			// message parts.
			errorDetail=errorDetail.substring(0,errorDetail.length()-1);
			String errormsg1= MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0146","保存失败，第");
			String errormsg2=MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0147","条明细引用的费用明细重复");
			throw new CustomUserException(1,errormsg1+errorDetail+errormsg2);
		}
		//(2)  一个账单的条目被其他的对账单引用
		DataTable dtOld=null;
		// A new statement has no stored lines, so every distinct row stays in arAddNew and dtOld
		// stays null. arDelete then stays empty, which the later loop reading dtOld relies on.
		if(!context.getDocument().isNew())
		{
			String sql="select ExpenseLineId,AdjustAmount from LRP_ExpenseStatement_L where SOID="+oID;
			dtOld= context.getDBManager().execPrepareQuery(sql);
			for(int oldRow=0;oldRow<dtOld.size();oldRow++)
			{
				boolean find=false;
				Long lineId=TypeConvertor.toLong(dtOld.getObject(oldRow,"ExpenseLineId"));
				for (int j=0;j<arAddNew.size();j++)
				{
					Long lineIDi=detaildt.getLong(arAddNew.get(j),"ExpenseLineId");
					if(lineIDi.equals(lineId))
					{
						System.out.print(detaildt.getNumeric(arAddNew.get(j),"AdjustAmount")+ "||"+dtOld.getNumeric(oldRow,"AdjustAmount"));
						if(detaildt.getNumeric(arAddNew.get(j),"AdjustAmount").compareTo(dtOld.getNumeric(oldRow,"AdjustAmount"))!=0)
							arChange.add(arAddNew.get(j));
						// Removes position j, not a value, because j is an int. A matched row is
						// already stored for this statement, so it is neither checked against
						// other statements nor updated as new.
						arAddNew.remove(j);
						find=true;
						break;
					}
				}
				if(!find)
				{
					arDelete.add(oldRow);
				}
			}
			
		}
		ArrayList<String> arSql=new ArrayList<String>();
		// Rows left here are not stored for this statement, so any detail row found in the
		// database for their lines belongs to another statement.
		if(arAddNew.size()>0)
		{
			String newIDs="";
			for (int addNewIndex:arAddNew)
			{
				newIDs+=detaildt.getLong(addNewIndex,"ExpenseLineId")+",";
			}
			newIDs=newIDs.substring(0,newIDs.length()-1);
			String sql="select ex.Name from LRP_ExpenseStatement_L l join LRP_ExpenseLine o on o.oid = l.ExpenseLineId join LRP_Expense ex on ex.oid = ExpenseId where l.ExpenseLineId in("+newIDs+")";
			DataTable dtAddNew = context.getDBManager().execPrepareQuery(sql);
			if(dtAddNew.size()>0)
			{
				errorDetail="";
				for(int row=0;row<dtAddNew.size();row++)
				{
					errorDetail+=TypeConvertor.toString(dtAddNew.getObject(row,"Name"))+",";
				}
				errorDetail=errorDetail.substring(0,errorDetail.length()-1);
				String errormsg= MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0148","保存失败，下列费用明细已经被其他的对帐单引用 ：");
				throw new CustomUserException(1,errormsg+errorDetail);
			}
			//如果不重复，就更新费用明细表头
			for (int addNewIndex:arAddNew)
			{
				// Each new line gets Status 960 and the row's current AdjustAmount.
				sql="update LRP_ExpenseLine set Status=960,AdjustAmount="+detaildt.getNumeric(addNewIndex,"AdjustAmount")+" where oid="+detaildt.getLong(addNewIndex,"ExpenseLineId");
				arSql.add(sql);
			}
		}
		if(arChange.size()>0)
		{
			for(int changeIndex:arChange)
			{
				String sql="update LRP_ExpenseLine set AdjustAmount="+detaildt.getNumeric(changeIndex,"AdjustAmount")+" where oid="+detaildt.getLong(changeIndex,"ExpenseLineId");
				arSql.add(sql);
			}
		}
		if(arDelete.size()>0)
		{
			for(int deleteIndex:arDelete)
			{
				Long lineId=dtOld.getLong(deleteIndex,"ExpenseLineId");
				// Lines dropped from the statement get Status 200.
				String sql="update LRP_ExpenseLine set Status=200 where oid="+lineId;
				arSql.add(sql);
			}
		}
		// Updates run only here, after every check that can throw, so a rejected save runs none of
		// them.
		for (String sql:arSql)
		{
			context.getDBManager().execUpdate(sql);
		}
		return true;
	}
}
