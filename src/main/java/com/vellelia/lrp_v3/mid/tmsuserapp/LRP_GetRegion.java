/*
 * Turns a GPS point into a district OID. The longitude and latitude parameters are wrapped in a
 * POI, Map.getRegionByGPS resolves the point's district name, and that name is looked up in
 * lrp_district.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.baiduapi.Map;
import com.vellelia.lrp_v3.mid.baiduapi.POI;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 获取当地百度定位的区域
 */
public class LRP_GetRegion implements IExtService {

	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		// Parameters arrive longitude first, then latitude, the reverse of the order the POI
		// setters are called below.
		BigDecimal longitude = TypeConvertor.toBigDecimal(paras.get(0));
		BigDecimal latitude = TypeConvertor.toBigDecimal(paras.get(1));

		POI poi = new POI();
		poi.setLat(latitude);
		poi.setLng(longitude);

		POI rpoi = Map.getRegionByGPS(poi);

		String district = rpoi.getDistrict();

		String sql = "select oid from lrp_district where name = ?";
		DataTable disTable = context.getDBManager().execPrepareQuery(sql, new Object[] { district });
		if (disTable.size() > 0) {
			// If several districts share the name, the first row is returned.
			disTable.first();
			long districtId = disTable.getLong("OID");
			return districtId;
		}
		// Zero is returned when no lrp_district row carries the resolved name.
		return 0;
	}
}
