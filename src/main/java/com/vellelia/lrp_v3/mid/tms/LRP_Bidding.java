/*
 * Records a carrier's bid on a transport order. It loads the order document and rejects the bid
 * once the head's BidingTime has passed. It then updates the carrier's existing bidding rows, or
 * appends a new row if it has none, and saves the whole document back.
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * 功能：承运商竞价
 *
 */
public class LRP_Bidding implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params)
			throws Throwable {
		Long operator = TypeConvertor.toLong(params.get(0));
		Long oid = TypeConvertor.toLong(params.get(1));
		BigDecimal bidingPrice = TypeConvertor.toBigDecimal(params.get(2));
		String remark = TypeConvertor.toString(params.get(3));
		
		// The load below and the final save both use this context built for the order oid rather
		// than the caller's context.
		DefaultContext cContext = ContextBuilder.getDefaultContext(context, oid);
		LoadData ld = new LoadData("LRP_TransportOrder", oid.longValue());
		Document doc = ld.load(cContext, null);
		DataTable dtDetail = doc.get("LRP_TransportOrderBiding_L");
		DataTable dtHead = doc.get("LRP_TransportOrder_H");
		
		Date time = dtHead.getDateTime("BidingTime");
		// Only a time strictly later than BidingTime fails, so a bid at that exact millisecond is
		// still accepted.
		if(new Date().getTime()>time.getTime()){
			String errormsg = MultilingualUtil.getLocaleString(context,
					"ErrorMessage", "Error0089", "订单已过期！");
			throw new CustomUserException(1, errormsg);		
		}
		
		boolean flag = false;
		// Every row whose CarrierId equals the operator is overwritten, so duplicate rows for one
		// carrier all receive the same price and remark.
		for(int i = 0; i<dtDetail.size(); i++){
			if(dtDetail.getLong(i, "CarrierId").equals(operator)){
				dtDetail.setNumeric(i, "BidingPrice", bidingPrice);
				dtDetail.setString(i, "Remark", remark);
				flag = true;
			}
		}		
		if(!flag){
			// A new row starts with BidingStatus 0, while a re-bid keeps the status of the
			// existing row.
			dtDetail.insert();
			dtDetail.setLong("CarrierId",operator);
			dtDetail.setNumeric("BidingPrice", bidingPrice);
			dtDetail.setString("Remark", remark);
			dtDetail.setInt("BidingStatus", 0);
		}
		SaveData sa = new SaveData("LRP_TransportOrder", null, doc);		
		sa.save(cContext);

		return null;
	}

}
