/*
 * Searches the map service for places matching a name and returns them as a table of name,
 * address, coordinates, province and city. With a city of 0, it runs one search per city linked to
 * the dispatch organization in LRP_DispatchOrg_City. With a city given, it searches that city
 * once. getCityName supplies the city name each search needs, and the province comes from
 * LRP_City.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.baiduapi.Map;
import com.vellelia.lrp_v3.mid.baiduapi.POI;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

/**
 * 百度地图自动配置
 */
public class LRP_MapMatching implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		String query = TypeConvertor.toString(paras.get(0));	//所需查询的物流园名称
		Long city = TypeConvertor.toLong(paras.get(1));			//所输入的城市
		Long dispatchOrg = TypeConvertor.toLong(paras.get(2));	//调度机构id 

		String provinceIdSql = "select * from LRP_DispatchOrg_City where soid =  ? ";
		DataTable provinceIdQuery = context.getDBManager().execPrepareQuery(provinceIdSql, new Object[] { dispatchOrg });

		// The result table is built from scratch, and each map result with coordinates adds one
		// row.
		DataTable newDt = new DataTable();
		// 存入DT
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

		// Even when a city is given, the loop runs only if the organization has at least one
		// linked city row; otherwise an empty table is returned.
		for (int i = 0; i < provinceIdQuery.size(); i++) {

			Long cityId = provinceIdQuery.getLong(i, "CityId");			  //所属的城市id
			String name = getCityName(context, cityId);					  //所属的城市名name

			int page_size = 10;												//返回的查询个数
			// A nonzero city replaces the row's city for both the search name and the province
			// lookup.
			if (city != 0) {
				String cityName = getCityName(context, city);
				name = cityName;
				cityId = city;
			}
			String proSql = "select ProvinceId from LRP_City where oid =  ? ";
			DataTable proQuery = context.getDBManager().execPrepareQuery(proSql, new Object[] { cityId });
			// The province comes from the city actually searched, so when a city is passed, rows
			// carry that city's province.
			Long provinceoid = proQuery.getLong("ProvinceId");			//所属的省份ID
			POI[] poi = Map.getPOI(query, name, page_size, true);		//参数分别为所需查询的物流园名称\所属的城市名\返回的查询个数\是否返回经纬度
			for (POI p : poi) {
				if (p != null) {
					// A result without coordinates ends the whole call and returns the rows
					// gathered so far.
					if (p.getLat() == null || p.getLng() == null) {
						return newDt;
					}
					// afterLast followed by insert appends a new row, and the setters below then
					// fill that row.
					newDt.afterLast();
					newDt.insert();
					newDt.setString("AddressName", p.getName());
					newDt.setString("Address", p.getAddress());
					newDt.setNumeric("Latitude", p.getLat());
					newDt.setNumeric("Longitude", p.getLng());
					newDt.setLong("ProvinceId", provinceoid);
					newDt.setLong("CityId", cityId);
				}
			}
			if (city != 0)
				break;	// one city given: searched once
		}
		return newDt;
	}

	/**
	 * Returns the name column of the lrp_city row whose OID matches, reading the table's first
	 * row.
	 */
	private String getCityName(DefaultContext context, Long cityId) throws Throwable {

		String CityIdSql = "select name from lrp_city where oid =  ? ";
		DataTable CityIdQuery = context.getDBManager().execPrepareQuery(CityIdSql, new Object[] { cityId });
		String name = CityIdQuery.getString("name");
		return name;
	}
}
