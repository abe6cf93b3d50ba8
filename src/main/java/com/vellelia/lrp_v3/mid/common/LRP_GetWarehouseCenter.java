/*
 * Returns a JSON array holding the OID and Name of each enabled warehouse center, one object per
 * row where Enable is 1; args is not read.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LRP_GetWarehouseCenter implements IExtService{
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> args) throws Throwable {
		
		String sql = "select * from lrp_warehousecenter where Enable = 1 ";
		DataTable dt =  context.getDBManager().execPrepareQuery(sql);
		JSONArray jsonarray = new JSONArray();
		// Puts the cursor before the first row so that the next() loop visits every row.
		dt.beforeFirst();
		
		while(dt.next()) {
			JSONObject json = new JSONObject();
			json.put("OID", dt.getLong("OID"));
			json.put("Name", dt.getString("Name"));
			jsonarray.put(json);
		}
		
		return jsonarray;
	}
}
