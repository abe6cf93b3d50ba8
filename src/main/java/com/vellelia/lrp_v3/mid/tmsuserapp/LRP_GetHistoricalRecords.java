/*
 * Maintains the app's list of recently chosen shipping addresses and returns it as a new table. A
 * plain address that is not yet present is added with a "[历史]" prefix. When its city equals the
 * selected city, a current-location row from LRP_GetCityByGPS is placed in front. newDt supplies
 * the six-column layout when no history exists yet.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 用户APP模块——选择发货信息的历史记录
 */
public class LRP_GetHistoricalRecords implements IExtService{
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {
		String addressName = TypeConvertor.toString(params.get(0));
		String address = TypeConvertor.toString(params.get(1));
		BigDecimal latitude = TypeConvertor.toBigDecimal(params.get(2));
		BigDecimal longitude = TypeConvertor.toBigDecimal(params.get(3));
		Long provinceId = TypeConvertor.toLong(params.get(4));
		Long cityId = TypeConvertor.toLong(params.get(5));
		
		DataTable hisDt = (DataTable) params.get(6);			//历史记录
		Long selectCityId = TypeConvertor.toLong(params.get(7));//选定城市
		BigDecimal lat = TypeConvertor.toBigDecimal(params.get(8));	//当前位置纬度
		BigDecimal lon = TypeConvertor.toBigDecimal(params.get(9));	//当前位置经度
		
		boolean flag = true;
		// Entries already tagged as current location or history are never re-added; picking the
		// current location with no history returns an empty table at once.
		if (addressName.contains("[当前位置]")) {
			if (hisDt == null){
				hisDt = newDt(hisDt);
				return hisDt;
			}
			
		}else if(addressName.contains("[历史]") || addressName.contains("[当前位置]")){
			;
		}else{
			if(!(hisDt == null)){
				// Duplicates compare the name without its "[历史]" tag, the address, both
				// coordinates, province and city; BigDecimal equals also compares scale, so 31.1
				// and 31.10 differ.
				if(hisDt.size() > 0)
					for(int i=0;i<hisDt.size();i++){
						//判断名称、地址、经纬度、省份id、城市id是否相同
						if(hisDt.getString(i, "AddressName").replace("[历史]", "").equalsIgnoreCase(addressName)&&
							hisDt.getString(i, "Address").equalsIgnoreCase(address)&&
							hisDt.getNumeric(i, "Latitude").equals(TypeConvertor.toBigDecimal(latitude))&&
							hisDt.getNumeric(i, "Longitude").equals(TypeConvertor.toBigDecimal(longitude))&&
							hisDt.getLong(i,"ProvinceId").equals(provinceId)&&
							hisDt.getLong(i,"CityId").equals(cityId)){
							// Clearing flag skips both the insert below and the later
							// current-location refresh.
							flag = false;
							hisDt.beforeFirst();
						}
				}else{
					hisDt.afterLast();
				}
			}else{
				hisDt = newDt(hisDt);
				hisDt.afterLast();
			}
			
			//添加到historyDt里面
			if(flag){
				hisDt.insert();
				hisDt.setString("AddressName", "[历史]"+addressName);
				hisDt.setString("Address", address);
				hisDt.setNumeric("Latitude", TypeConvertor.toBigDecimal(latitude));
				hisDt.setNumeric("Longitude", TypeConvertor.toBigDecimal(longitude));
				hisDt.setLong("ProvinceId", provinceId);
				hisDt.setLong("CityId", cityId);
			}
		}
		
		//根据cityID,再次定位历史数据
		if(flag){
			if(cityId.equals(selectCityId)){
				// An older current-location row at index 1 is removed before a new one may be put
				// in front.
				if(hisDt.size()>1 && hisDt.getString(1, "AddressName").contains("[当前位置]")){
					hisDt.delete(1);
				}
				if (addressName.contains("[历史]") || addressName.contains("[当前位置]")) {
					;
				}else{
					// The nested service gets the device position and the selected city, so a
					// current-location row appears only when that position maps to the selected
					// city.
					LRP_GetCityByGPS getCity = new LRP_GetCityByGPS();
					ArrayList param = new ArrayList();
					param.add(0, lat);
					param.add(1, lon);
					param.add(2, selectCityId);
					DataTable dtt = (DataTable)getCity.doCmd(context, param);
					if(dtt.size()>0){
						hisDt.beforeFirst();
						hisDt.insert();
						hisDt.setString("AddressName", dtt.getString(0, "AddressName"));
						hisDt.setString("Address", dtt.getString(0, "Address"));
						hisDt.setNumeric("Latitude", dtt.getNumeric(0, "Latitude"));
						hisDt.setNumeric("Longitude", dtt.getNumeric(0, "Longitude"));
						hisDt.setLong("ProvinceId", dtt.getLong(0, "ProvinceId"));
						hisDt.setLong("CityId", dtt.getLong(0, "CityId"));
					}
				}
			}
		}
		// cloneEmpty keeps the column layout; each copied row is given bookmark i, its index in
		// hisDt.
		DataTable dt = hisDt.cloneEmpty();;
		//复制历史记录
		for (int i = 0; i < hisDt.size(); i++) {
			dt.afterLast();
			dt.insert();
			dt.setBookmark(i);
			dt.setString("AddressName", hisDt.getString(i, "AddressName"));
			dt.setString("Address", hisDt.getString(i, "Address"));
			dt.setNumeric("Latitude", hisDt.getNumeric(i, "Latitude"));
			dt.setNumeric("Longitude", hisDt.getNumeric(i, "Longitude"));
			dt.setLong("ProvinceId", hisDt.getLong(i, "ProvinceId"));
			dt.setLong("CityId", hisDt.getLong(i, "CityId"));
		}
		
		// Only index 9 is deleted, so a 10-row table drops to nine rows, while a longer one keeps
		// its remaining rows.
		if(dt.size()>9){
			dt.delete(9);
		}
		
		return dt;
	}

	/**
	 * Builds an empty table with the same six columns and type codes that LRP_GetCityByGPS uses;
	 * the passed-in hisDt is ignored and replaced.
	 */
	private DataTable newDt(DataTable hisDt) throws Throwable {
		hisDt = new DataTable();
		ColumnInfo ci = new ColumnInfo("AddressName", 1002);
		ColumnInfo coi = new ColumnInfo("Address", 1002);
		ColumnInfo co = new ColumnInfo("Latitude", 1005);
		ColumnInfo coii = new ColumnInfo("Longitude", 1005);
		ColumnInfo cop = new ColumnInfo("ProvinceId", 1010);
		ColumnInfo coc = new ColumnInfo("CityId", 1010);
		hisDt.addColumn(ci);
		hisDt.addColumn(coi);
		hisDt.addColumn(co);
		hisDt.addColumn(coii);
		hisDt.addColumn(cop);
		hisDt.addColumn(coc);
		hisDt.afterLast();
		return hisDt;
	}
}
