/*
 * Returns the take-stock detail lines of one header, whose OID is the first parameter, ordered by
 * the code of each line's location.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

public class LRP_TakeStockOderByLocation implements IExtService{

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {
		
		Long oid = TypeConvertor.toLong(params.get(0));
		
		// The join supplies only the sort key and drops lines with no matching location; only the
		// line's own columns are selected.
		String sqlStr = "select l.* from LRP_TakeStock_L l join LRP_Location loc on l.LocationId= loc.oid where l.soid=? order by loc.code";
		
		
		DataTable table = context.getDBManager().execPrepareQuery(sqlStr, new Object[]{oid});
		
		
		return table;
	}

}
