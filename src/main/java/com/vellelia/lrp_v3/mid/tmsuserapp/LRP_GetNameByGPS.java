/*
 * Reverse-geocodes a latitude and longitude into a place name. Both values are rounded to six
 * decimals, wrapped in a POI and passed to Map.getNameByGPS, and that result's name string is
 * returned.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.baiduapi.Map;
import com.vellelia.lrp_v3.mid.baiduapi.POI;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 用户APP模块—— 根据当前经纬度获取位置名称
 */
public class LRP_GetNameByGPS implements IExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {
		BigDecimal latitude = TypeConvertor.toBigDecimal(params.get(0));
		BigDecimal longitude = TypeConvertor.toBigDecimal(params.get(1));
		
		//设置保留位数
		DecimalFormat df1 = new DecimalFormat("0.000000");
		// Rounding goes through the formatted text, so 31.23456789 becomes 31.234568 before the
		// lookup, the same six-decimal precision the other location services here use.
		String latitudestr = df1.format(latitude);
		String longitudestr = df1.format(longitude);
		
		// 转化经纬度
		POI poi = new POI();
		poi.setLat(TypeConvertor.toBigDecimal(latitudestr));
		poi.setLng(TypeConvertor.toBigDecimal(longitudestr));
		//获取当前位置名称
		POI npoi = Map.getNameByGPS(poi);
		String name = npoi.getName();
		
		return name;
	}
}
