/*
 * Lets a carrier claim a transport order. After BidingTime the call is rejected. If no carrier is
 * set, the operator is written into the head's CarrierId and the document is saved. If a carrier
 * is already set, it throws the success message when that carrier is the operator and the failure
 * message otherwise, so a repeat grab by the holder ends in an exception without saving.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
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

/**
 * 功能：抢单，承运商接单
 *
 */
public class LRP_GrabOrder implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params)
			throws Throwable {
		Long operator = TypeConvertor.toLong(params.get(0));
		Long oid = TypeConvertor.toLong(params.get(1));
		
		DefaultContext cContext = ContextBuilder.getDefaultContext(context, oid);
		LoadData ld = new LoadData("LRP_TransportOrder", oid.longValue());
		Document doc = ld.load(cContext, null);
		DataTable dtHead = doc.get("LRP_TransportOrder_H");
		
		Date time = dtHead.getDateTime("BidingTime");
		if(new Date().getTime()>time.getTime()){
			String errormsg = MultilingualUtil.getLocaleString(context,
					"ErrorMessage", "Error0089", "订单已过期！");
			throw new CustomUserException(2, errormsg);		
		}
		
		// A CarrierId of zero counts as unclaimed, and this is the only branch that writes and
		// saves.
		if(dtHead.getLong("CarrierId")>0){
			if(dtHead.getLong("CarrierId").equals(operator)){
				String errormsg = MultilingualUtil.getLocaleString(context,
						"ErrorMessage", "Error0090", "抢单成功");
				throw new CustomUserException(2, errormsg);			
			}else{
				String errormsg = MultilingualUtil.getLocaleString(context,
						"ErrorMessage", "Error0091", "抢单失败");
				throw new CustomUserException(2, errormsg);					
			}
		}else{
			dtHead.setLong("CarrierId",operator);
			
			SaveData sa = new SaveData("LRP_TransportOrder", null, doc);		
			sa.save(cContext);
		}
		return null;
	}

}
