/*
 * Finds the dispatch organisation serving the city that the given coordinates fall in, for the
 * app's home page. The coordinates are rounded to six decimals and Map resolves them to a city
 * name. That name is matched against LRP_City through the LRP_DispatchOrg_City link table. The
 * result is an organisation OID, or 0 when nothing matches.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.baiduapi.Map;
import com.vellelia.lrp_v3.mid.baiduapi.POI;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 用户APP模块——获取当前派车单位id，用于首页加载
 */
public class LRP_GetCurrentDispatchOrgId implements IUnsafeExtService{

	@Override
	public Object doCmd(DefaultContext cxt, ArrayList<Object> params) throws Throwable {
		BigDecimal latitude = TypeConvertor.toBigDecimal(params.get(0));
		BigDecimal longitude = TypeConvertor.toBigDecimal(params.get(1));
		
		DecimalFormat df1 = new DecimalFormat("0.000000");
		String latitudestr = df1.format(latitude);
		String longitudestr = df1.format(longitude);
		
		// 转化发货点经纬度
		POI poi = new POI();
		poi.setLat(TypeConvertor.toBigDecimal(latitudestr));
		poi.setLng(TypeConvertor.toBigDecimal(longitudestr));
		//获取所在城市信息
		POI npoi = Map.getRegionByGPS(poi);
		String city = npoi.getCity();
		// 查询所属城市的派车单位id
		String sql = "select org.OID from  LRP_DispatchOrg_City org_city join LRP_DispatchOrg org on org_city.soid = org.oid join LRP_City city on org_city.cityId = city.OID where city.Name = ?";
		// Matching is by exact city name text, not by ID; with several organisations linked to
		// that city, the first row the query returns wins, since there is no ordering.
		DataTable orgTable = cxt.getDBManager().execPrepareQuery(sql, new Object[]{city});

		//未找到派车单位时返回0
		long OrgID = 0;
		if(orgTable.size()>0){
			orgTable.first();
			OrgID = TypeConvertor.toLong(orgTable.getObject("OID"));
		}
		return OrgID;
	}
}
