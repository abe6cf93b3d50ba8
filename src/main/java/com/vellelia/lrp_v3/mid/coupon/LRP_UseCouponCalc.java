/*
 * Computes the amount payable after applying an issued coupon. doCmd checks for two parameters and
 * passes them to getRealAmount. That method joins the issue record to its coupon and applies the
 * coupon's CalculationMethod. Without a matching record, the original amount is returned
 * unchanged.
 */
package com.vellelia.lrp_v3.mid.coupon;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;

public class LRP_UseCouponCalc implements IExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		if (paras.size() != 2) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0062", "参数错误，请确认！");
			throw new CustomUserException(1, errormsg);
		}

		// Despite the name, this value is matched against the issue record's OID
		// (LRP_CouponRecords.oid), not the coupon's OID.
		long couponId = TypeConvertor.toLong(paras.get(0));

		BigDecimal amount = TypeConvertor.toBigDecimal(paras.get(1));

		return getRealAmount(context, couponId, amount);
	}

	// 领取记录id，返回优惠后金额,1减免，2折扣，其他去零
	private BigDecimal getRealAmount(DefaultContext context, long couponid, BigDecimal amount) throws Throwable {
		BigDecimal realamount = amount;

		String sql = "select d.* from LRP_CouponRecords h join LRP_Coupon d on d.oid=h.CouponId where h.oid=?";

		DataTable dt = context.getDBManager().execPrepareQuery(sql, new Object[] { couponid });

		if (dt.first()) {
			int calculationmethod = dt.getInt("CalculationMethod");

			// 减免
			if (calculationmethod == 1) {
				// Method 1 subtracts FaceValue, for example 120 − 20 = 100.
				realamount = realamount.subtract(dt.getNumeric("FaceValue"));
			} else if (calculationmethod == 2)// 折扣
			{
				// Method 2 multiplies by the stored Discount with no rounding, for example 200 ×
				// 0.85 = 170.00.
				realamount = realamount.multiply(dt.getNumeric("Discount"));
			} else// 去零
			{
				// "unit" truncates down to a multiple of 10, and any other value to a multiple of
				// 100. For example, 1234.56 gives 1230 with "unit" and 1200 otherwise.
				int ratio = dt.getString("MinusChangeType").equals("unit") ? 10 : 100;

				realamount = realamount.divideAndRemainder(new BigDecimal(ratio))[0].multiply(new BigDecimal(ratio));
			}
		}

		return realamount;
	}
}
