/*
 * Creates and saves one driver points adjustment record from a points rule. The caller passes a
 * driver id, a rule id, a reference number and an optional quantity, and the rule row supplies the
 * add-or-reduce flag, the point amount and the expiry period. An unknown rule id throws a user
 * exception.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;

public class LRP_GenDPAdjustRecord implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Long DriverID = TypeConvertor.toLong(paras.get(0));
		Long DPRuleId = TypeConvertor.toLong(paras.get(1));
		String RefNo =  TypeConvertor.toString(paras.get(2));
		BigDecimal qty = BigDecimal.ZERO;
		// The quantity is optional and stays zero when absent, so a rule that is not fixed-value
		// then yields zero points.
		if(paras.size()>3){
			qty = TypeConvertor.toBigDecimal(paras.get(3));
		}
		
		String sql = "select * from LRP_DriverPointsRule_H where OID =?";
		DataTable dtOld = context.getDBManager().execPrepareQuery(sql, DPRuleId);
		// A missing rule stops the call before any document is built; the message joins three
		// localized pieces around the reference number and rule id.
		if(dtOld.size()==0){
			String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0050","为单据");
			String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0051","生成活动积分时出错，未能找到ID为");
			String errormsg3 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0052","的积分规则");
			throw new CustomUserException(2, errormsg1+RefNo+errormsg2 + DPRuleId + errormsg3);
		}
		
		MetaDataObject mo = context.getVE().getMetaFactory().getDataObject("LRP_DPAdjustRecords");
		Document doc = DocumentUtil.newDocument(mo);
		doc.setNew();
		DataTable dt = doc.get("LRP_DPAdjustRecords");
		dt.setObject(0, "Status", 200);
		dt.setObject(0, "DriverId", DriverID);
		dt.setObject(0, "DPRuleId", DPRuleId);
		dt.setObject(0, "AddOrReduce", TypeConvertor.toInteger(dtOld.getObject(0, "AddOrReduce")));
		dt.setObject(0, "RefNo", RefNo);
		BigDecimal point = BigDecimal.ZERO;
		// PointsType "1" takes the fixed value whatever the quantity; any other type scales CV by
		// the quantity, e.g. CV 1.5 and qty 3 give 4.5.
		if(TypeConvertor.toString(dtOld.getObject(0, "PointsType")).equals("1")){
			point = TypeConvertor.toBigDecimal(dtOld.getObject(0, "FixedValue"));	
		}
		else{
			point = TypeConvertor.toBigDecimal(dtOld.getObject(0, "CV")).multiply(qty);
		}
		// Rounding DOWN drops the fraction toward zero, so 4.5 is stored as 4 and -4.5 as -4.
		dt.setNumeric(0, "Points", point.setScale(0, RoundingMode.DOWN));	
		Integer num = TypeConvertor.toInteger(dtOld.getObject(0, "Expire"));
		// Expiry counts from now; the unit is compared case-insensitively, so Expire 30 with unit
		// "d" gives now plus 30 days, and any unit other than D, M or Y leaves the expiry at now.
		Calendar ca = Calendar.getInstance();
		if(TypeConvertor.toString(dtOld.getObject(0, "ExpireUnit")).toUpperCase().equals("D")){			
			ca.add(Calendar.DAY_OF_MONTH, num);
		}
		if(TypeConvertor.toString(dtOld.getObject(0, "ExpireUnit")).toUpperCase().equals("M")){			
			ca.add(Calendar.MONTH, num);
		}
		if(TypeConvertor.toString(dtOld.getObject(0, "ExpireUnit")).toUpperCase().equals("Y")){			
			ca.add(Calendar.YEAR, num);
		}
		dt.setObject(0, "ExpireDate", ca.getTime());
			
		DefaultContext ncontext = new DefaultContext(context);
		
		SaveData save = new SaveData(mo, null, doc);
		save.save(ncontext);		
		
		return true;
	}

}
