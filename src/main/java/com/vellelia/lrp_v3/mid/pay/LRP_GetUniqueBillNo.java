/*
 * Returns the bill number to use when paying a transport order, given exactly one argument, the
 * order number. For an order with PayStatus 0 that already has pay records, it appends "-" and the
 * count of records whose BillNo starts with the order number. This happens only when successful
 * refunds equal successful payments; a mismatch, or any other pay status, throws. An order that is
 * not found, or one with no records, gets its number back unchanged.
 */
package com.vellelia.lrp_v3.mid.pay;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

public class LRP_GetUniqueBillNo implements IExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		if(paras.size()!=1) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0062", "参数错误，请确认！");
			throw new CustomUserException(1, errormsg);
		}
		String billno = TypeConvertor.toString(paras.get(0));
		String newbillno = billno; 
		//先判断单据状态是否为未支付
		if(checkbillPaystatus(context,billno)){ 
			String sql = "select count(*) as num from LRP_OwnerPayRecords where BillNo like ?";
			DataTable dt = context.getDBManager().execPrepareQuery(sql, new StringBuilder().append(billno).append("%").toString());
			if(dt.first()) {
				if(dt.getInt("num")>0) {
					if(checkReturnPayRecord(context,billno)) {
						// Example: pay records "T100" (paid, then refunded under "T100") and
						// "T100-1" (failed) give a count of 2 with refunds equal to successes, so
						// "T100-2" is returned.
						newbillno = new StringBuilder().append(newbillno).append("-").append(dt.getInt("num")).toString(); 
					}
				}
			}
		}
			
		return newbillno;
	}
	
	
	private boolean checkbillPaystatus(DefaultContext context, String billno) throws Throwable {
		String sql = "select * from LRP_TransportOrder_H where no=?";
		DataTable dtbill = context.getDBManager().execPrepareQuery(sql, billno);
		if(dtbill.first()) {
			if(dtbill.getInt("PayStatus")==0)
				return true;
			else {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0006", "单据状态不是未支付，请确认！");
				throw new CustomUserException(1, errormsg);
			}
		}
		return false;
	}
	
	
	private boolean checkReturnPayRecord(DefaultContext context, String billno) throws Throwable {
		String sqlr="select count(*) as num from LRP_OwnerRefundRecords where Result=1 and BillNo=?";
		DataTable dtr = context.getDBManager().execPrepareQuery(sqlr, billno);
		
		// Refunds are matched on the exact order number while payments are matched by prefix, so
		// suffixed pay records count only on the payment side.
		String sqlp= "select count(*) as num from LRP_OwnerPayRecords where Result=1 and BillNo like ?";
		DataTable dtp = context.getDBManager().execPrepareQuery(sqlp,new StringBuilder().append(billno).append("%").toString());
		dtr.first(); dtp.first();
		if(dtr.getInt("num")==dtp.getInt("num"))
			return true;
		else {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0011", "支付成功记录与退款成功记录不匹配，请确认！");
			throw new CustomUserException(1, errormsg);
		}
	}

}
