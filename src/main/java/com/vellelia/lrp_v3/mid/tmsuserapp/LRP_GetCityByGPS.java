/*
 * Returns a one-row table for the device's current location, but only when a map reverse lookup
 * puts the coordinates in the same city as the given city OID. doCmd reads that city's name and
 * province from LRP_City and rounds the coordinates to six decimals. It asks Map for the region's
 * city and, on a case-insensitive name match, for the place name. LRP_GetHistoricalRecords calls
 * it to put a current-location row in front of its list.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.baiduapi.Map;
import com.vellelia.lrp_v3.mid.baiduapi.POI;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 用户APP模块—— 定位当前位置
 */
public class LRP_GetCityByGPS implements IExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {
		// Parameters are latitude, longitude and city OID, in that order.
		BigDecimal latitude = TypeConvertor.toBigDecimal(params.get(0));
		BigDecimal longitude = TypeConvertor.toBigDecimal(params.get(1));
		Long cityId = TypeConvertor.toLong(params.get(2));
		
		String sql = "";
		// 获取当前城市
		String cityName = "";
		sql = "select name from LRP_City where oid = ?";
		DataTable cityTable = context.getDBManager().execPrepareQuery(sql, new Object[]{cityId});
		if (cityTable.size() > 0)
			cityName = cityTable.getString("name");
		
		DataTable newDt = new DataTable();
		
		//设置保留位数
		DecimalFormat df1 = new DecimalFormat("0.000000");
		String latitudestr = df1.format(latitude);
		String longitudestr = df1.format(longitude);
		//任一坐标为0时返回空表
		if (latitudestr.equals("0.000000") || longitudestr.equals("0.000000")) {
			return newDt;
		}
		// 转化发货点经纬度
		POI poi = new POI();
		poi.setLat(TypeConvertor.toBigDecimal(latitudestr));
		poi.setLng(TypeConvertor.toBigDecimal(longitudestr));
		//获取当前GPS所在城市信息
		POI rpoi = Map.getRegionByGPS(poi);
		// Address comes from the region lookup's name, while the displayed AddressName comes from
		// the separate name lookup below.
		String city = rpoi.getCity();
		String address = rpoi.getName();
		String name = "";
		Long provinceoid = 0L;

		String proSql = "select ProvinceId from LRP_City where oid =  ? ";
		DataTable proQuery = context.getDBManager().execPrepareQuery(proSql, new Object[]{cityId});
		if (proQuery.size() > 0) {
			provinceoid = proQuery.getLong("ProvinceId");
		}

		// Without a matching city row, cityName stays empty and the province stays 0, so this only
		// passes if the lookup's city is also empty; on a mismatch the columnless table is
		// returned.
		if (cityName.equalsIgnoreCase(city)) {
			//获取位置信息
			POI npoi = Map.getNameByGPS(poi);
			name = npoi.getName();
			ColumnInfo ci = new ColumnInfo("AddressName", 1002);
			ColumnInfo coi = new ColumnInfo("Address", 1002);
			ColumnInfo co = new ColumnInfo("Latitude", 1005);
			ColumnInfo coii = new ColumnInfo("Longitude", 1005);
			ColumnInfo cop = new ColumnInfo("ProvinceId", 1010);
			ColumnInfo coc = new ColumnInfo("CityId", 1010);
			newDt.addColumn(ci);
			newDt.addColumn(coi);
			newDt.addColumn(co);
			newDt.addColumn(coii);
			newDt.addColumn(cop);
			newDt.addColumn(coc);
			newDt.afterLast();
			newDt.insert();
			newDt.setString("AddressName", "[当前位置]" + name);
			newDt.setString("Address", address);
			newDt.setNumeric("Latitude", TypeConvertor.toBigDecimal(npoi.getLat()));
			newDt.setNumeric("Longitude", TypeConvertor.toBigDecimal(npoi.getLng()));
			newDt.setLong("ProvinceId", provinceoid);
			newDt.setLong("CityId", cityId);
		}
		return newDt;
	}
}
