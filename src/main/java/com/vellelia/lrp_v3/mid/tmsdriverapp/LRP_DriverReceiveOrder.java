/*
 * Records a driver's answer to a dispatch. Parameter 0 is the dispatch OID, optional parameter 1
 * is accept (default true) and optional parameter 2 is the rejection reason. The dispatch bill is
 * loaded in a copy of the caller's context. DriverTaskStatus on row 0 of its head table is set to
 * 1 for accept or 2 for reject, and the document is saved back.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;

public class LRP_DriverReceiveOrder implements IExtService {
	
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		boolean  bReceiveOrder = true;
		String rejectCause ="";
		
		Long oid = TypeConvertor.toLong(paras.get(0));
		if(paras.size()>1)
		{
			bReceiveOrder = TypeConvertor.toBoolean(paras.get(1));
			// With exactly two parameters a rejection is stored with an empty reason.
			rejectCause = paras.size() > 2 ? TypeConvertor.toString(paras.get(2)) : "";
		}
		
		DefaultContext ncontext = new DefaultContext(context);
		
		// The metadata object is fetched because SaveData below is built from it, while LoadData
		// takes the key string.
		IMetaFactory metaDataObject = context.getVE().getMetaFactory();
		MetaDataObject dataObject = metaDataObject.getDataObject("LRP_TransportDispatch");
		LoadData load = new LoadData("LRP_TransportDispatch",oid);
		Document doc = load.load(ncontext, null);
		DataTable dtHead = doc.get("LRP_TransportDispatch_H");// 取子表，而不是获取行
		
		if(bReceiveOrder)
		{
			// Accepting does not touch DriverRejectCause, so a reason written by an earlier
			// rejection stays in place.
			dtHead.setInt(0, "DriverTaskStatus",1);
		}else{
			dtHead.setInt(0, "DriverTaskStatus",2);
			dtHead.setString(0, "DriverRejectCause",rejectCause);
		}
		
		SaveData saveData = new SaveData(dataObject, null,doc);

		saveData.save(ncontext);
		return true;
	}

	
}
