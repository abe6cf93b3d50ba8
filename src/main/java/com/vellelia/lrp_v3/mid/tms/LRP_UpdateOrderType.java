/*
 * Sets the OrderType header field on a list of transport orders. The '*'-separated OID list is
 * parsed first, then each order is loaded, changed and saved under its own context, and true is
 * returned.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.List;

public class LRP_UpdateOrderType implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		String OrderType=TypeConvertor.toString(paras.get(0));
		String OidList=TypeConvertor.toString(paras.get(1));
		List<Long> ListOrdeyNo=new ArrayList<Long>();
		// "[*]" is a regex class matching a literal star, so "101*102" splits into "101" and
		// "102".
		String[] stroids = OidList.split("[*]");
		Long[] oids=new Long[stroids.length];
		for(int i=0;i<stroids.length;i++) {
			// A non-numeric part throws NumberFormatException here, before any order is saved.
			oids[i]=Long.parseLong(stroids[i]);
		}
		for(Long oid:oids) {
			Long OrderNo=TypeConvertor.toLong(oid);
			ListOrdeyNo.add(OrderNo);
		}

		for(long oid:ListOrdeyNo) {
			// Each order gets its own context built for its OID.
			DefaultContext cContext=ContextBuilder.getDefaultContext(context,oid);
			LoadData ld=new LoadData("LRP_TransportOrder",oid);
			Document doc=ld.load(cContext,null);
			doc.get("LRP_TransportOrder_H").setString("OrderType", OrderType);
			SaveData sa=new SaveData("LRP_TransportOrder",null,doc);
			sa.save(cContext);
		}
		return true;
	}

}
