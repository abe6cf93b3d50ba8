/*
 * Deletes one polygon by oid, removing its header row and any point rows whose soid matches in a
 * single statement.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.util.ArrayList;

public class LRP_DeletePolygon implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras)
			throws Throwable {
		
		long polygonoid = TypeConvertor.toLong(paras.get(0));
		
		// The left join lets a header that has no point rows still be deleted.
		String deleteSql = "delete h,l from LRP_Polygon_H h left join LRP_Polygon_L l on h.oid=l.soid where h.oid=?";
		context.getDBManager().execPrepareUpdate(deleteSql, new Object[]{polygonoid});
		
		return null;
	}

}
