/*
 * Deletes every LRP_PlatformReservation row whose RefOID equals the first parameter and returns
 * true; the number of deleted rows is not checked, so zero matches also return true.
 */
package com.vellelia.lrp_v3.mid.wms;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.util.ArrayList;

public class LRP_PlatformReservationDelete implements IExtService{

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Long oid=TypeConvertor.toLong(paras.get(0));
		String deleteSql = "delete from LRP_PlatformReservation where RefOID = ?";
		context.getDBManager().execPrepareUpdate(deleteSql, oid);
		return true;
	}

}
