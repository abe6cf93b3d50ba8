/*
 * Builds a JSON summary of vehicle positions. It takes one track row per distinct truckid, then
 * looks up each truck's licenseNo. The values are joined into three strings under latitude,
 * longitude and licenseNo, each starting with a prefix such as "lat=" and ending every value with
 * "Z".
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

import org.json.JSONObject;

public class LRP_FindNearbyVehicles implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras)
			throws Throwable {

		// The 1 = 2 condition matches nothing, giving an empty table with the track columns to
		// fill below.
		String ssql = "select * from LRP_VehicleTrack where 1 = 2";
		DataTable dtVehicle = context.getDBManager().execPrepareQuery(ssql,
				new Object[] {});

		// 查询出所有车俩的oid
		String sql = "select truckid from LRP_VehicleTrack group by truckid";
		DataTable dtTruckId = context.getDBManager().execPrepareQuery(sql,
				new Object[] {});

		if (dtTruckId.size() > 0) {
			// 查询每辆车的轨迹数据
			String sqll = "select Latitude,Longitude,truckId,max(recordtime) from LRP_VehicleTrack where truckid = ?";
			for (int i = 0; i < dtTruckId.size(); i++) {
				DataTable dtVeh = context.getDBManager().execPrepareQuery(sqll,
						new Object[] { dtTruckId.getLong(i, "truckid") });
				
				// 提取数据转换成所要的数据格式return出去
				dtVehicle.beforeFirst();
				// Each truck adds exactly one row, and only row 0 of its query is read.
				dtVehicle.insert();

				dtVehicle.setNumeric("Longitude",   dtVeh.getNumeric(0, "Longitude"));
				dtVehicle.setNumeric("Latitude" ,   dtVeh.getNumeric(0, "Latitude"));
				dtVehicle.setLong   ("truckId"  ,   dtVeh.getLong(0, "truckId"));
			}
		}

		String plat = "lat=";
		String plong = "long=";
		String plicenseNo = "licenseNo=";
		JSONObject json = new JSONObject();

		if (dtVehicle.size() > 0) {
			for (int i = 0; i < dtVehicle.size(); i++) {
				String truckSql = "select licenseNo from LRP_Truck where oid = ?";
				DataTable dtTruck = context.getDBManager().execPrepareQuery(truckSql,
						new Object[] { dtVehicle.getLong(i, "truckId") });
				
				// For two trucks at latitudes 30.1 and 31.2 this yields "lat=30.1Z31.2Z". A truck
				// with no LRP_Truck row adds no licenseNo entry.
				plat += dtVehicle.getNumeric(i, "Latitude") + "Z";
				plong += dtVehicle.getNumeric(i, "Longitude") + "Z";
				if(dtTruck.size() > 0){
					plicenseNo += dtTruck.getString("licenseNo")+"Z";}
				json.put("latitude", plat);
				json.put("longitude", plong);
				json.put("licenseNo", plicenseNo);
			}
			return json;

		} else {
			// With no tracks, the JSON still carries all three keys holding only their prefixes.
			json.put("latitude", plat);
			json.put("longitude", plong);
			json.put("licenseNo", plicenseNo);
			return json;
		}
	}
}
