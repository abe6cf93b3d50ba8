/*
 * Fills the caller's first table with putaway entry rows built from a source document. It loads an
 * LRP_WMTx transaction by default, or an inbound or return notice for codes d and e, and maps it
 * with the key chosen by txTypeCode. It inserts one row per mapped detail line, carrying material,
 * batch, quantity, unit and the source line OID as LineOid, and returns the table.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.map.MidDataMapUtil;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;

public class LRP_PutawayMap implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Long oid = TypeConvertor.toLong(paras.get(0));
		String txTypeCode = TypeConvertor.toString((paras.get(1)));

		DataTable dt = context.getDocument().get(0);

		DefaultContext cContext = ContextBuilder.getDefaultContext(context, oid);

		// This is the default loader, replaced below only for codes d and e. For any code other
		// than 101, 102, 103, d or e, mapKey stays empty.
		LoadData ld = new LoadData("LRP_WMTx",oid.longValue());
		
		String mapKey = "";

		if(txTypeCode.equals("101")) {

			mapKey = "Tx101-Tx111";

		}    

		if(txTypeCode.equals("102")) {

			mapKey = "Tx102-Tx111";   
		}    
		if(txTypeCode.equals("103")) {

			mapKey = "Tx103-Tx111";   
		}    


		if(txTypeCode.equals("d")) {
			ld= new LoadData("LRP_InboundNotice",oid.longValue());
			mapKey = "InboundNotice-Tx112";  
		}

		if(txTypeCode.equals("e")) {
			ld= new LoadData("LRP_ReturnNotice",oid.longValue());
			mapKey = "ReturnNotice-Tx112";  
		}

		Document srcdoc =ld.load(cContext,null);	
		MidDataMapUtil util = new MidDataMapUtil();
		Document tgtDoc = util.mapWithoutSave(cContext, mapKey, srcdoc, "");    

		DataTable dtDetail=tgtDoc.get("LRP_WMTx_L");

		for(int i = 0; i < dtDetail.size(); i++){
			// The cursor is reset before each insert, and the set calls that follow write to the
			// inserted row.
			dt.beforeFirst();
			dt.insert();
			dt.setObject("MaterialId", dtDetail.getObject(i,"MaterialId"));
			dt.setObject("DestBatchNo", dtDetail.getObject(i,"DestBatchNo"));
			dt.setObject("Qty", dtDetail.getObject(i,"Qty"));
			dt.setObject("MaterialUnit", dtDetail.getObject(i,"MaterialUnit"));
			dt.setObject("LineOid", dtDetail.getObject(i,"SrcOID"));
		}
		return dt;
	}

}
