/*
 * Sets Status 200 on every points award record that carries a given reference number. doCmd looks
 * up the matching LRP_AddRecords OIDs, then loads, updates and saves each document one at a time
 * in its own child context. LRP_AddPoints creates these records with Status 100.
 */
package com.vellelia.lrp_v3.mid.points;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;

public class LRP_ChangeAddRecordsStatus implements IExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		//前台需传入参数：refNo
		if (paras.size() != 1) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0062", "参数错误，请确认！");
			throw new CustomUserException(1, errormsg);
		}
		
		String refNo = TypeConvertor.toString(paras.get(0));
		
		String addRecordssql = "select OID from LRP_AddRecords  where RefNo = ?";
		
		DataTable addRecordsDt = null;
		try {
			addRecordsDt = context.getDBManager().execPrepareQuery(addRecordssql, new Object[] {refNo});
		} catch (Throwable e) {
			throw e;
		}
		
		// When no record has this RefNo the loop does nothing and the call still returns true.
		for (int i = 0; i < addRecordsDt.size(); i++) {
			Long pointsOID = TypeConvertor.toLong(addRecordsDt.getObject(i, "OID"));
			
			DefaultContext newContext = new DefaultContext(context);
			LoadData load = new LoadData("LRP_AddRecords", pointsOID.longValue());
			Document addRecordsDoc = load.load(newContext, null);
			DataTable addRecordsHead = addRecordsDoc.get("LRP_AddRecords");
			addRecordsHead.setInt("Status",200);		
			
			SaveData save = new SaveData("LRP_AddRecords", null, addRecordsDoc);
			save.save(newContext);
		}	
				
		return true;
	}

}
