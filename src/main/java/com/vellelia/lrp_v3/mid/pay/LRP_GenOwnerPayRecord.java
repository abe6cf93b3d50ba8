/*
 * Handles a payment notification for a transport order and records each pay number only once. The
 * order must be in PayStatus 2. An owner pay record is written from the notification data, and on
 * a successful result the order's PayStatus is set to 1 and its pay channel is set. The business
 * ticket number may carry a hyphen suffix from the unique bill number service, so the order is
 * looked up by the part before the first hyphen while the record keeps the full number. Any
 * failure is caught, printed and rolled back, and a separate error record is then written, so the
 * callback never throws.
 */
package com.vellelia.lrp_v3.mid.pay;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yes.yespay.IPaymentCallback;
import com.vellelia.yes.yespay.PaymentCallbackAnnotation;
import com.vellelia.yes.yespay.servlet.PayNotifyData;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;

@PaymentCallbackAnnotation
public class LRP_GenOwnerPayRecord implements IPaymentCallback {

	@Override
	public void doCallback(DefaultContext context, PayNotifyData paydata) {
		String billno = paydata.getBusinessTicketNO();
		String payno = paydata.getPayTicketNO();
		// For "T100-2" the order is looked up as "T100"; a number without a hyphen is used as is.
		String originalbillno =billno;
		if(billno.contains("-"))
			originalbillno = billno.split("-")[0];
		try {
            //支付流水先判断唯一性
			String paysql = "select * from LRP_OwnerPayRecords where payno=?";
			DataTable dtpay = context.getDBManager().execPrepareQuery(paysql, payno);
			// An existing record with this pay number means the notification was already handled,
			// so repeats return without changing anything.
			if(dtpay.first())
				return;
            
			long OwnerUserId = 0,OwnerId=0,OrderID=0;
			int paystatus=-1;
			String sql = "select OwnerUserId,OwnerId,OID,PayStatus from LRP_TransportOrder_H where no=?";
			DataTable dtbill = context.getDBManager().execPrepareQuery(sql, originalbillno);
			if(dtbill.first()) {
				OwnerUserId = dtbill.getLong("OwnerUserId");
				OwnerId=dtbill.getLong("OwnerId");
				OrderID = dtbill.getLong("OID");
				paystatus=dtbill.getInt("PayStatus");
				// Only an order in PayStatus 2 is processed; any other status, including 1 set by
				// an earlier successful notification, is thrown as an error and ends in the catch
				// block.
				if(paystatus!=2) {
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0030", "单据:");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0032", "的状态不是已支付未确认！");
					throw new CustomUserException(1, new StringBuilder().append(errormsg1).append(originalbillno).append(errormsg2).toString());
				}
				DefaultContext fcontext = new DefaultContext(context);
        		MetaDataObject dataObject = fcontext.getVE().getMetaFactory().getDataObject("LRP_OwnerPayRecords");
        		Document PayRecordDoc = DocumentUtil.newDocument(dataObject);
        		PayRecordDoc.setNew();
        		DataTable PayRecordHeaddt = PayRecordDoc.get("LRP_OwnerPayRecords");
        		PayRecordHeaddt.first();
        		PayRecordHeaddt.setLong("OwnerUserId", OwnerUserId);
        		PayRecordHeaddt.setLong("OwnerId", OwnerId);
        		PayRecordHeaddt.setString("PayType", paydata.getPayType());
        		// A failed payment is still recorded, with Result 0, but the order is left
        		// unchanged below.
        		PayRecordHeaddt.setInt("Result", (paydata.isResult())?1:0);
        		PayRecordHeaddt.setDateTime("PayDatetime", paydata.getPayDate());
        		// Amount arrives in hundredths, so 1999 becomes 19.99.
        		PayRecordHeaddt.setNumeric("Amount",BigDecimal.valueOf(paydata.getAmount()).movePointLeft(2));
        		PayRecordHeaddt.setString("PayNo", payno);
        		PayRecordHeaddt.setString("BillNo", billno);
        		PayRecordHeaddt.setString("ErrorCode", paydata.getError_code());
        		PayRecordHeaddt.setString("ErrorMessage", paydata.getError_msg());
        		//回写付款状态
        		if(paydata.isResult()) {
        			DefaultContext cContext = ContextBuilder.getDefaultContext(context, OrderID);
        			LoadData ld = new LoadData("LRP_TransportOrder",OrderID);
            		Document doc = ld.load(cContext, null);
        			doc.get(0).setInt("PayStatus", 1);
					// Any pay type other than wechat, compared ignoring case, is stored as alipay.
					if(paydata.getPayType().equalsIgnoreCase("wechat"))
						doc.get(0).setString("PayChannel", "wechat");
					else
						doc.get(0).setString("PayChannel", "alipay");
					SaveData sa = new SaveData("LRP_TransportOrder",null, doc);
					sa.save(cContext);
				}
        		
        		SaveData sa = new SaveData("LRP_OwnerPayRecords",null, PayRecordDoc);
        		fcontext.setDataObject(fcontext.getVE().getMetaFactory().getDataObject("LRP_OwnerPayRecords"));
        		sa.save(fcontext);
        		
        		// The commit comes after both documents are written; an exception before this
        		// point goes to the catch block, which rolls back.
        		fcontext.getDBManager().commit();
        				
			}else {
				String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0030", "单据:");
				String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0031", "未找到！");
				throw new CustomUserException(1, new StringBuilder().append(errormsg1).append(originalbillno).append(errormsg2).toString());
			}
 			
		}catch (Throwable e) {
			// Errors here, including any raised while writing the error record, are swallowed, so
			// the stack trace below is still printed and nothing propagates.
			try {
				String errorinfo = e.toString();
				System.out.println(errorinfo);
				context.getDBManager().rollback();
				callbackError(context,billno);
			} catch (Throwable e1) {}
			
			e.printStackTrace();
		}
		
				
	}
	

	/**
	 * Writes a pay record holding only error code 99999 and a message naming the bill number,
	 * saved and committed in a fresh context after the rollback; it has no PayNo, so the duplicate
	 * check at the top of the callback does not see it.
	 */
	private void callbackError(DefaultContext context,String billno) throws Throwable {
		DefaultContext ncontext = new DefaultContext(context);
		MetaDataObject dataObject = ncontext.getVE().getMetaFactory().getDataObject("LRP_OwnerPayRecords");
		Document PayRecordDoc = DocumentUtil.newDocument(dataObject);
		PayRecordDoc.setNew();
		DataTable PayRecordHeaddt = PayRecordDoc.get("LRP_OwnerPayRecords");
		PayRecordHeaddt.first();
		PayRecordHeaddt.setString("ErrorCode", "99999");
		PayRecordHeaddt.setString("ErrorMessage", new StringBuilder().append("单号:").append(billno).append("支付成功,回调出错").toString());
		SaveData sa = new SaveData("LRP_OwnerPayRecords",null, PayRecordDoc);
		ncontext.setDataObject(ncontext.getVE().getMetaFactory().getDataObject("LRP_OwnerPayRecords"));
		sa.save(ncontext);
		ncontext.getDBManager().commit();
	}
	

}
