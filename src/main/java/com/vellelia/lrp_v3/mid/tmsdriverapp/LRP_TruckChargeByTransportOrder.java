/*
 * Works out the full-truckload freight charge for one transport order and a given distance. It
 * first reads the order header by OID to get its number, order date, required truck type and
 * dispatch organisation. It then finds the LRP_FTLQuote_H rule for that truck type and
 * organisation whose effective-to-expire range covers the order date. The charge is the rule's
 * first price, plus the per-mileage price times any distance beyond the first mileage. A missing
 * order or a missing rule stops the call with CustomUserException code 2.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class LRP_TruckChargeByTransportOrder implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		// Parameters are positional: index 0 is the distance to charge and index 1 is the OID of
		// the transport order header.
		BigDecimal distance = TypeConvertor.toBigDecimal(paras.get(0)); //需要计算的距离 
		Long OID = TypeConvertor.toLong(paras.get(1)); //传入的运输订单表体OID
		DataTable dt;
		String sql = new StringBuilder().append("select No,OID,DispatchOrgId,OrderDateTime,RequireTruckTypeId from LRP_TransportOrder_H where oid=")
				.append(OID).toString();
		// Only row 0 of this result is read below, so the OID is expected to identify a single
		// header.
		dt = context.getDBManager().execPrepareQuery(sql);
		// 先确认运输订单表体存在的条件
		if (dt.size() > 0) {
		} else {
			
			String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0111","未能找到id为");
			String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0112","的运输订单");
			
			// The message is built as localized prefix, then the OID, then localized suffix.
			throw new CustomUserException(2,new StringBuilder().append(errormsg1).append(OID).append(errormsg2).toString());
		}

		String No=dt.getString(0,"No");
		
		Date OrderDateTime = dt.getDateTime(0,"OrderDateTime");
		Long RequireTruckTypeId = dt.getLong(0,"RequireTruckTypeId");
		Long DispatchOrgId=dt.getLong(0,"DispatchOrgId");
		// 根据运输单的运输订单日期、车型ID和调度组织ID找出对应的运费规则

		BigDecimal firstPrice;
		BigDecimal firstMileage;
		BigDecimal additionalMileagePrice;

		sql = "select DispatchOrgId,FirstMileage,FirstPrice,AdditionalMileagePrice,EffectiveDate,ExpireDate from LRP_FTLQuote_H where ? BETWEEN effectivedate and expiredate and trucktypeid = ? and DispatchOrgId = ?";
		// Parameters bind in the order they appear in the SQL: order date, truck type, dispatch
		// organisation. If several rules match, only row 0 is used.
		dt = context.getDBManager().execPrepareQuery(sql, OrderDateTime, RequireTruckTypeId,DispatchOrgId);
		if (dt.size() > 0) {
			firstPrice = dt.getNumeric(0, "FirstPrice");
			firstMileage = dt.getNumeric(0, "FirstMileage");
			additionalMileagePrice = dt.getNumeric(0, "AdditionalMileagePrice");
		} else {
			// This message names the order by its No, not its OID, because the header has already
			// been found.
			String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0113","未能找符合到单号为");
			String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0114","的运输订单需要的计费规则");
			throw new CustomUserException(2,new StringBuilder().append(errormsg1).append(No).append(errormsg2).toString());
		}

		BigDecimal Quote = new BigDecimal(0);
		BigDecimal multiplyQuote = new BigDecimal(0);

		// A distance equal to the first mileage still gets the flat first price. Example: first
		// mileage 10, first price 300, additional price 5. A distance of 8 gives 300; a distance
		// of 25 gives 300 + 5 × (25 − 10) = 375.
		if (distance.compareTo(firstMileage) <= 0) {

			Quote = firstPrice;
		} else {

			multiplyQuote = additionalMileagePrice.multiply(distance.subtract(firstMileage));
			Quote = firstPrice.add(multiplyQuote);
		}

		return Quote;
	}

}
