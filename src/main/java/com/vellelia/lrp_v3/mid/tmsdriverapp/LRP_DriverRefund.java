/*
 * Refunds the payments of a transport order given its OID. Payment records whose BillNo starts
 * with the order's No are collected, and each one without a refund record of exactly the same
 * BillNo is processed. wechat and alipay payments go through PaymentService, amount payments get
 * an LRP_OwnerAccountRecords row with Action Refund, and every processed payment gets an
 * LRP_OwnerRefundRecords row. If any payment was processed, coupons under that order number get
 * status 200 and the order's PayStatus becomes 0; otherwise an error is raised.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yes.yespay.PaymentService;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class LRP_DriverRefund implements IExtService{
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Long OID = TypeConvertor.toLong(paras.get(0));
		String sql = "select OID,No from LRP_TransportOrder_H where OID='"+OID+"'";
		DataTable dtOrder = context.getDBManager().execPrepareQuery(sql);
		
		String orderNo = dtOrder.getString(0,"No");
		// The order No is used as a prefix, e.g. No T100 matches payment bills T100 and T100-1.
		sql = "select * from LRP_OwnerPayRecords where BillNo like ?";
		DataTable dtPayRecords = context.getDBManager().execPrepareQuery(sql, orderNo+"%");
		
		sql = "select * from LRP_OwnerRefundRecords where BillNo like ?";
		DataTable dtRefundRecords = context.getDBManager().execPrepareQuery(sql, orderNo+"%");
		// b becomes true once any payment lacks a refund record, and it decides between the final
		// error and the status updates.
		boolean b=false;
		for(int i=0;i<dtPayRecords.size();i++){
			boolean b1=false;
			// A payment counts as refunded only when a refund record has exactly the same BillNo.
			// For example, payments T100-1 and T100-2 with one refund record T100-1 leave only
			// T100-2 to process.
			for(int j=0;j<dtRefundRecords.size();j++){	
				if(dtPayRecords.getString(i, "BillNo").equals(dtRefundRecords.getString(j, "BillNo"))){
					b1=true;
					break;
				}
			}
			if(b1==true)
				continue;
			else{
				String payType = dtPayRecords.getString(i, "PayType");
				b=true;
				// Pay type matching is exact and case-sensitive. A type other than wechat, alipay
				// or amount makes no refund call but still gets a refund record below.
				if(payType.equals("wechat"))
				{
					//调用微信退款服务
					String BillNo = dtPayRecords.getString(i, "BillNo");
					BigDecimal Amount = dtPayRecords.getNumeric(i, "Amount");
					PaymentService service = new PaymentService();
					//wechat 退款
					ArrayList<Object> para = new ArrayList<Object>();
					// PaymentService receives the action, the bill number and the amount twice as
					// strings; the alipay branch sends "Refund" and the BigDecimal amounts
					// instead.
					para.add("refund");
					para.add(BillNo);
					para.add(Amount.toString());
					para.add(Amount.toString());
					//返回信息
					Boolean r = (Boolean) service.doCmd(context, para);
					// A false result stops the whole call with error code 2, naming the bill and
					// the amount.
					if(!r){
						String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0102", "支付记录");
						String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0103", "，金额");
						String errormsg3 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0104", "退款失败");
						throw new CustomUserException(2, errormsg1 + BillNo+ errormsg2 +Amount +errormsg3);
					}
				}
				if(payType.equals("alipay")){
					//调用支付宝退款服务
					String BillNo = dtPayRecords.getString(i, "BillNo");
					BigDecimal Amount = dtPayRecords.getNumeric(i, "Amount");
					PaymentService service = new PaymentService();
					
					//alipay 退款
					ArrayList<Object> para = new ArrayList<Object>();
					para.add("Refund");
					para.add(BillNo);
					para.add(Amount);
					para.add(Amount);
					//返回信息
					Boolean r = (Boolean) service.doCmd(context, para);
					if(!r){
						String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0102", "支付记录");
						String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0103", "，金额");
						String errormsg3 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0104", "退款失败");
						throw new CustomUserException(2, errormsg1 + BillNo+ errormsg2 +Amount +errormsg3);
					}
				}
				if(payType.equals("amount")){
					//插入资金账户明细表
					MetaDataObject mo = context.getVE().getMetaFactory().getDataObject("LRP_OwnerAccountRecords");
					Document doc = DocumentUtil.newDocument(mo);
					doc.setNew();
					DataTable dt = doc.get("LRP_OwnerAccountRecords");
					// The account row copies owner, owner user and amount from the payment, and is
					// saved with status 200 in its own copied context.
					dt.setLong(0, "OwnerId", dtPayRecords.getLong(i, "OwnerId"));
					dt.setLong(0, "OwnerUserId", dtPayRecords.getLong(i, "OwnerUserId"));
					dt.setString(0, "Currency", "CNY");
					dt.setNumeric(0, "TxMoney", dtPayRecords.getNumeric(i, "Amount"));
					dt.setInt(0, "TxType",0);
					dt.setString(0, "Action", "Refund");
					dt.setInt(0, "Status", 200);
					dt.setString(0, "ExtraMessage", "退款操作");
					DefaultContext ncontext = new DefaultContext(context);
					SaveData save = new SaveData(mo, null,doc);
					save.save(ncontext);
				}
				
				//插入支付退款明细表
				MetaDataObject mo = context.getVE().getMetaFactory().getDataObject("LRP_OwnerRefundRecords");
				Document doc = DocumentUtil.newDocument(mo);
				DataTable dt = doc.get("LRP_OwnerRefundRecords");
				doc.setNew();
				dt.setLong(0, "OwnerId", dtPayRecords.getLong(i, "OwnerId"));
				dt.setLong(0, "OwnerUserId", dtPayRecords.getLong(i, "OwnerUserId"));
				dt.setString(0, "PayType", payType);
				dt.setNumeric(0, "Amount", dtPayRecords.getNumeric(i, "Amount"));
				dt.setInt(0, "Result", 1);
				dt.setDateTime(0, "RefundDatetime", new Date());
				dt.setString(0, "PayNo", dtPayRecords.getString(i, "PayNo"));
				dt.setString(0, "BillNo", dtPayRecords.getString(i, "BillNo"));
				DefaultContext ncontext = new DefaultContext(context);
				SaveData save = new SaveData(mo, null,doc);
				save.save(ncontext);
			}
		}
		// b is still false when there are no payment records at all or every one already has a
		// refund record, and both cases give the same not-found message.
		if(!b){
			String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0105", "未能找到单号为");
			String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0106", "的运输订单对应的支付记录");
			throw new CustomUserException(2, errormsg1 + orderNo + errormsg2 );
		}
		else{
			//更新优惠券记录及运输订单的支付状态
			sql ="update LRP_CouponRecords set Status=200 where UseNo like ?";
			// Coupons are matched by the same order-number prefix as the payment records.
			context.getDBManager().execPrepareUpdate(sql, orderNo+"%");
			
			DefaultContext nContext = ContextBuilder.getDefaultContext(context,OID);
			LoadData ld = new LoadData("LRP_TransportOrder",OID);
			Document doc = ld.load(nContext, null);
			DataTable dt = doc.get(0);
			// Only PayStatus on row 0 of the order's first table changes, and the order is saved
			// in a context built for its OID.
			dt.setInt(0, "PayStatus", 0);
			
			SaveData sa = new SaveData("LRP_TransportOrder",null,doc);
			sa.save(nContext);
			
			return true;
		}
	}
}
