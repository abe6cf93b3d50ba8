/*
 * Records a cash payment for a transport order as an extension command, with the same duplicate
 * and unpaid-status checks as the balance payment but no balance check or ledger entry. It returns
 * true when a successful pay record already exists for the bill number. Otherwise it builds a pay
 * record with PayType "cash", sets the order to PayStatus 2 with channel "cash", and saves the
 * order, then saves and commits the pay record. It returns null on that path.
 */
package com.vellelia.lrp_v3.mid.pay;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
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

public class LRP_PayByCash implements IExtService {

    @Override
    public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
    	// Three parameters are required although only the bill number and amount are read.
    	if (paras.size() != 3){
        	throw new CustomUserException(1, MultilingualUtil.getLocaleString(
					context, "ErrorMessage", "Error0062", "参数错误，请确认！"));
    	}
    	
    	//1、检查是否已经支付
    	String billno = TypeConvertor.toString(paras.get(0));
    	BigDecimal amount = TypeConvertor.toBigDecimal(paras.get(1));
    	// The same query as in the balance payment, so a Result 1 record from either payment type
    	// marks this bill number as already paid.
    	String paysql = "select * from LRP_OwnerPayRecords where Result=1 and BillNo=?";
    	DataTable dtpay = context.getDBManager().execPrepareQuery(paysql,billno);
    	if (dtpay.first())
    		return true;
    	
        try {
        	// If no order row matches, these defaults remain and the status of -1 fails the check
        	// below.
        	long OwnerUserId = 0,OwnerId = 0,OrderID = 0;
        	int paystatus = -1;
        	String sql ="select OwnerUserId,OwnerId,OID,PayStatus from LRP_TransportOrder_H where no=?";
        	String originalbillno = billno;
            // Only the part before the first hyphen names the order, for example "TO123-2" becomes
            // "TO123". The pay record keeps the full suffixed value.
            if (billno.contains("-")){
            	originalbillno = billno.split("-")[0];
            }
        	DataTable dtbill = context.getDBManager().execPrepareQuery(sql,originalbillno);
        	if (dtbill.first()){
        		OwnerUserId = dtbill.getLong("OwnerUserId");
        		OwnerId = dtbill.getLong("OwnerId");
        		OrderID = dtbill.getLong("OID");
        		paystatus = dtbill.getInt("PayStatus");

        	}
        	
        	// Only unpaid orders, status 0, go on; a missing order row also lands here through the
        	// -1 default.
        	if (paystatus != 0)
        		throw new CustomUserException(1, MultilingualUtil.getLocaleString(
    					context, "ErrorMessage", "Error0070", "不是未付状态,请确认!"));

	        
			//1、支付记录
			DefaultContext fcontext = new DefaultContext(context);
			MetaDataObject dataObject = fcontext.getVE().getMetaFactory().getDataObject("LRP_OwnerPayRecords");
			Document PayRecordDoc =  DocumentUtil.newDocument(dataObject);
			PayRecordDoc.setNew();
			DataTable PayRecordHeaddt = PayRecordDoc.get("LRP_OwnerPayRecords");
			PayRecordHeaddt.first();
			//设置默认头档值

   		   	PayRecordHeaddt.setLong("OwnerUserId", OwnerUserId);
   		   	PayRecordHeaddt.setLong("OwnerId", OwnerId);
   		   	// "cash" tells these pay records apart from the "amount" records written by the
   		   	// balance payment.
   		   	PayRecordHeaddt.setString("PayType", "cash");
   		   	PayRecordHeaddt.setInt("Result", 1);
   		   	PayRecordHeaddt.setDateTime("PayDatetime", new Date());
   		   	PayRecordHeaddt.setNumeric("Amount", amount);
   		   	PayRecordHeaddt.setString("BillNo", billno);
   		   	PayRecordHeaddt.setString("ErrorCode", "");
   		   	PayRecordHeaddt.setString("ErrorMessage", "");

   		   	//更新运单对应的支付状态为已支付
   		   	if (OrderID ==0){
   		   		// An OID of 0 throws before anything is saved, with the bill number placed between
   		   		// two localized message pieces.
   		   		String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0072", "单号");
   		   		String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0073", "支付有误");
   		   		throw new CustomUserException(1,errormsg1+billno+errormsg2);
   		   	}
            DefaultContext cContext = ContextBuilder.getDefaultContext(context, OrderID);
            LoadData ld = new LoadData("LRP_TransportOrder", OrderID);
            Document doc = ld.load(cContext, null);
            // Cash payment sets PayStatus 2 where the balance payment sets 1. Both values later
            // make LRP_UpadtePayStatus reject the order as already paid.
            doc.get(0).setInt("PayStatus", 2);
            doc.get(0).setString("PayChannel", "cash");
    	    SaveData sa = new SaveData("LRP_TransportOrder",null,doc);
    	    // The order is saved before the pay record. Only the pay-record context's commit is
    	    // called here.
    	    sa.save(cContext);
   		   	
			SaveData sap = new SaveData("LRP_OwnerPayRecords",null,PayRecordDoc);
			// The context is bound to the pay-record data object before the save.
			fcontext.setDataObject(fcontext.getVE().getMetaFactory().getDataObject("LRP_OwnerPayRecords"));
	        sap.save(fcontext);			
	        fcontext.getDBManager().commit();

	        
        } catch (Throwable e) {
        	throw e;
			}
        // The method returns null once the payment is recorded and true when it was already
        // recorded.
        return null;
	}

}
