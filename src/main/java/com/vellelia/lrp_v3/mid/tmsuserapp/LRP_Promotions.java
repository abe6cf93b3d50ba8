/*
 * Removes from the document's LRP_Promotions_H table every promotion the given owner user has
 * already used up. Uses are counted as that user's rows in LRP_UserPromotionsLog for each
 * promotion, and the trimmed table is returned.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

/**
 * 过滤掉用户已达到使用次数上限的促销活动
 */
public class LRP_Promotions extends BaseMidFunctionImpl {

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor object) throws Throwable {
		Long ownerUserID = TypeConvertor.toLong(Params[0]);
		DataTable dtPromo = context.getDocument().get("LRP_Promotions_H");
		for(int i = 0; i < dtPromo.size();i++) {
			String sql = "Select * from LRP_UserPromotionsLog where PromotionId = ? and OwnerUserId = ?";
			DataTable dtExist = context.getDBManager().execPrepareQuery(sql, new Object[] {dtPromo.getLong(i, "OID"),ownerUserID});
			// A promotion is dropped once its uses reach LimitsPerUser: a limit of 3 with 3 log
			// rows removes it, and a limit of 0 removes it even with no uses.
			if(dtExist.size() >= dtPromo.getInt(i, "LimitsPerUser")) {
				dtPromo.delete(i);
				// Steps back because delete shifts later rows down, so the next row now sits at
				// index i.
				i--;
			}
		}
		return dtPromo;
	}

}
