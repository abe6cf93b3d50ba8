/*
 * Completes a stored LRP_WMTx document in one step: it loads the document whose OID is the first
 * parameter, stamps the head with the current time and the operator ID from the second parameter,
 * sets head Status 900 and every detail line's Status 90, and saves it back.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.Date;

public class LRP_AppShip implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Long OID = TypeConvertor.toLong(paras.get(0));
		Long OpID = TypeConvertor.toLong(paras.get(1));
		// Both the load and the save use this context built for the document's OID, not the
		// caller's context.
		DefaultContext cContext = ContextBuilder.getDefaultContext(context, OID);
		// 加载单据
		LoadData ld = new LoadData("LRP_WMTx", OID);
		Document doc = ld.load(cContext, null);
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");
		Date d = new Date();
		dtHead.setObject("AcceptTaskDateTime", d);
		dtHead.setObject("FinishDateTime", d);
		dtHead.setObject("WarehouseKeeperId", OpID);
		dtHead.setInt("Status", 900);
		doc.setModified();
		for (int j = 0; j < dtDetail.size(); j++) {
			dtDetail.setInt(j, "Status", 90);
		}
		SaveData sa = new SaveData("LRP_WMTx", null, doc);
		sa.save(cContext);
		return true;
	}
}
