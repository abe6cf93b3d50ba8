/*
 * Geocodes a chosen address text through Map and returns its coordinates as a JSON object under
 * the keys latitude and longitude.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.baiduapi.Map;
import com.vellelia.lrp_v3.mid.baiduapi.POI;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 用户APP模块——根据选择的地址获取经纬度
 */
public class LRP_GetLatAndLngByAddress implements IExtService{
	public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {
		String address = TypeConvertor.toString(params.get(0));	//选择的地址
		
		JSONObject json = new JSONObject();
		//获取选择地址所在经纬度
		POI poi = new POI();
		poi.setAddress(address);
		POI npoi = Map.getLatAndLngByAddress(poi);
		BigDecimal lat = npoi.getLat();	//纬度
		BigDecimal lng = npoi.getLng();	//经度
		// If the lookup returns a null coordinate, org.json's put drops that key instead of
		// storing null, so the caller may see an object missing it.
		json.put("latitude", lat);
		json.put("longitude", lng);
		return json;
	}
}
