/*
 * Service command that assigns a warehouse keeper to WMS task heads. It takes comma-separated bill
 * OIDs and an employee id, and sets WarehouseKeeperId and AcceptTaskDateTime (the current time) on
 * all of them in one parameterized update. It returns true afterwards.
 */
package com.vellelia.lrp_v3.mid.wms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.util.ArrayList;
import java.util.Date;

public class LRP_AllocateWMSTask implements IExtService {
	
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> Params) throws Throwable {		
		// Exactly two parameters are accepted; any other count raises the localized Error0128
		// message.
		if (Params.size() != 2) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0128", "参数错误");
			throw new CustomUserException(1, errormsg);
		}
  	  	String billids = TypeConvertor.toString(Params.get(0));
  	  	long empid = TypeConvertor.toLong(Params.get(1));
  	  	// one placeholder per comma-separated bill id
  	  	String[] ids = billids.split(",");
  	  	StringBuilder placeholders = new StringBuilder();
  	  	// The first two slots hold the keeper and the timestamp, then the ids in placeholder
  	  	// order. For example, "12, 15" gives "?,?" and args [empid, now, 12, 15].
  	  	Object[] args = new Object[ids.length + 2];
  	  	args[0] = empid;
  	  	args[1] = new Date();
  	  	for (int k = 0; k < ids.length; k++) {
  	  		placeholders.append(k > 0 ? "," : "").append("?");
  	  		args[k + 2] = TypeConvertor.toLong(ids[k].trim());
  	  	}
  	  	String updatesql = "update LRP_WMTx_H set WarehouseKeeperId=? , AcceptTaskDateTime=? where OID in(" + placeholders + ")";
  	  	context.getDBManager().execPrepareUpdate(updatesql, args);
  	  	return true;
	}
}
