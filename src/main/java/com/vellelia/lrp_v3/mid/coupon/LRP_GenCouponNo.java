/*
 * Produces a coupon number for a formula call. It draws a random code from LRP_GetRandomString
 * and, while LRP_Coupon already has a row with that No, draws again, returning the first code not
 * yet stored.
 */
package com.vellelia.lrp_v3.mid.coupon;

import com.vellelia.lrp_v3.mid.tmsuserapp.LRP_GetRandomString;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

/**
 * 生成优惠券号码：随机的6位小写字母和数字，且不与LRP_Coupon中已有的号码重复
 */
public class LRP_GenCouponNo extends BaseMidFunctionImpl {

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] paras, IExecutor iExecutor) throws Throwable {
		return genCode(context);
	}

	/**
	 * Each collision adds one recursive call, so each extra draw costs one more database lookup
	 * before a code is returned.
	 */
	private String genCode(DefaultContext context) throws Throwable {
		String code = LRP_GetRandomString.randomCode();
		// 如果数据库中已存在此号码，重新生成
		if (checkHasCode(context, code)) {
			return genCode(context);
		}
		return code;
	}

	private boolean checkHasCode(DefaultContext context, String code) throws Throwable {
		String sqlStr = "select * from LRP_Coupon where No = ?";
		DataTable sqlDT = context.getDBManager().execPrepareQuery(sqlStr, new Object[] { code });
		return sqlDT.size() != 0;
	}
}
