/*
 * Marks a transport order as paid. It takes the order OID and an amount and reads the order's
 * owner user, owner and number. Unless a successful payment (Result=1) already exists for that
 * number, it records a cash payment in LRP_OwnerPayRecords and commits it in a separate context.
 * It then loads the order and sets PayStatus to 1.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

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

public class LRP_DriverSetPayStatus implements IExtService {
	
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// Exactly two parameters are accepted: 0 is the order OID, 1 is the amount.
		if (paras.size() != 2) {
			throw new  Exception("参数错误，请确认！");
		}
		Long OID = TypeConvertor.toLong(paras.get(0));
		BigDecimal amount =TypeConvertor.toBigDecimal(paras.get(1));
		String BillNo = "";
		long OwnerUserId = 0;
		long OwnerId = 0;
		String sql = "select OwnerUserId,OwnerId,OID,No from LRP_TransportOrder_H where OID=?";
		DataTable dtbill = context.getDBManager().execPrepareQuery(sql,new Object[]{OID});
		// When no order has that OID, the localized message is built as the first part, then the
		// OID, then the second part, and thrown with user code 2.
		if(dtbill.size()==0){
			String errormsg1= MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0107", "未能找到id为");
			String errormsg2= MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0108", "的单据");			
			throw new CustomUserException(2,errormsg1+OID+errormsg2);
		}else if(dtbill.first()){			
			OwnerUserId = TypeConvertor.toLong(dtbill.getObject("OwnerUserId"));
			OwnerId = TypeConvertor.toLong(dtbill.getObject("OwnerId"));
			BillNo = TypeConvertor.toString(dtbill.getObject("No"));
		}
		// Checking for an existing Result=1 record for this BillNo means repeated calls add no
		// second payment record. The amount is then ignored, but PayStatus is still set.
		String paysql = "select * from LRP_OwnerPayRecords where Result=1 and BillNo=?";
		DataTable dtpay= context.getDBManager().execPrepareQuery(paysql,new Object[]{BillNo});
		if(dtpay.size()==0){
			DefaultContext fcontext = new DefaultContext(context);
			MetaDataObject dataObject = fcontext.getVE().getMetaFactory()
					.getDataObject("LRP_OwnerPayRecords");
			Document PayRecordDoc = DocumentUtil.newDocument(dataObject);
			PayRecordDoc.setNew();
			DataTable PayRecordHeaddt = PayRecordDoc.get("LRP_OwnerPayRecords");
			// The cursor is moved to the new document's row before the setters write to it.
			PayRecordHeaddt.first();
			PayRecordHeaddt.setLong("OwnerUserId", OwnerUserId);
			PayRecordHeaddt.setLong("OwnerId", OwnerId);
			PayRecordHeaddt.setString("PayType", "cash");
			PayRecordHeaddt.setInt("Result", 1);
			// The pay time is the server's current time, the type is always "cash", and the error
			// fields are stored as empty strings.
			PayRecordHeaddt.setDateTime("PayDatetime", new Date());
			PayRecordHeaddt.setNumeric("Amount", amount);
			PayRecordHeaddt.setString("BillNo", BillNo);
			PayRecordHeaddt.setString("ErrorCode","");
			PayRecordHeaddt.setString("ErrorMessage","");
			SaveData sap = new SaveData("LRP_OwnerPayRecords", null, PayRecordDoc);
			fcontext.setDataObject(fcontext.getVE().getMetaFactory().getDataObject("LRP_OwnerPayRecords"));
			sap.save(fcontext);
			// The payment record is committed before the order update begins.
			fcontext.getDBManager().commit();			
		}
		DefaultContext nContext = ContextBuilder.getDefaultContext(context,OID);
		LoadData ld = new LoadData("LRP_TransportOrder", OID);
		Document doc = ld.load(nContext, null);
		// The first table of the loaded order is taken, and PayStatus is set on its row 0.
		DataTable dt = doc.get(0);
		dt.setInt(0, "PayStatus", 1);
		SaveData sa = new SaveData("LRP_TransportOrder", null, doc);
		sa.save(nContext);
		return true;
	}

}
