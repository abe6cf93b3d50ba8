/*
 * Converts a comma-separated list of source document OIDs one at a time with a named map and
 * gathers shortage messages. For each id it builds a child context and makes sure that context has
 * a LackMessage list. It then loads the document of the given data object and runs the map. Every
 * message is appended with ";", and the final ";" is trimmed, so no messages returns an empty
 * string.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.map.MapData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.document.FilterMap;

import java.util.ArrayList;

/*
 * 批量单据转单
 */
public class LRP_BatchMap implements IExtService {
	
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		String mapName = TypeConvertor.toString(paras.get(0));
		String dataObjctName = TypeConvertor.toString(paras.get(1));
		String idList = TypeConvertor.toString(paras.get(2));
		System.out.print(idList);
		
		String[] IDs = idList.split(",");
		String sError = "";
		for (String ID : IDs) {
			// Empty entries, for example from "12,,15" or a trailing comma, are skipped; any other
			// non-numeric entry makes parseLong throw.
			if (ID.isEmpty()) {
				continue;
			}
			Long oid = Long.parseLong(ID);
			DefaultContext dc = ContextBuilder.getDefaultContext(context, oid);
			// 必须确保paras参数存在，因为MapData将迁移数据信息、以及缺料信息存储在这个结构中
			dc.ensureParas();
			if (dc.getPara("LackMessage") == null) {
				dc.getParas().put("LackMessage", new ArrayList<String>());
			}
			// 加载单据
			FilterMap fm = new FilterMap();
			fm.setOID(oid);
			LoadData ld = new LoadData(dataObjctName, fm, null);
			ld.load(dc, null);
			// 迁移单据
			MapData md = new MapData(mapName);
			md.map(dc);
			// 把缺料信息返回给前端
			@SuppressWarnings("unchecked")
			ArrayList<String> lackMessageList = (ArrayList<String>) dc.getPara("LackMessage");
			for (String lackMessage : lackMessageList) {
				sError += lackMessage + ";";
			}
		}
		if (sError.length() > 0) {
			sError = sError.substring(0, sError.length() - 1);
		}
		return sError;
	}
}
