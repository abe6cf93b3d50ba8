/*
 * Builds a JSON array of enabled platforms, each carrying the reservations booked on it for one
 * warehouse center and date. doCmd reads every enabled platform and, once, every reservation
 * matching the two arguments, then rescans the reservations for each platform and keeps rows whose
 * PlatformId equals that platform's OID. Each kept row is turned into display fields:
 * getReservationType maps the numeric type to a fixed label, and converTime formats the start and
 * end times. Nothing is kept between calls.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LRP_GetPlatformReservation implements IExtService{
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> args) throws Throwable {
		
		JSONArray result = new JSONArray();
		String sql1 = "select * from LRP_Platform where Enable = 1 ";
		DataTable dt1 =  context.getDBManager().execPrepareQuery(sql1);
		String sql = "SELECT p.oid,p.status,p.no,p.reservationtype,p.refno,p.driver,p.trucklicenseno,p.StartTime,p.EndTime,p.PlatformId,c.name FROM LRP_PlatformReservation p LEFT JOIN lrp_carrier c ON p.carrierId = c.oid WHERE p.WarehouseCenterId = ? AND p.ReservationDate = ? ";
		// args.get(0) binds WarehouseCenterId and args.get(1) binds ReservationDate, so the caller
		// must pass both in that order.
		DataTable dt =  context.getDBManager().execPrepareQuery(sql,args.get(0),args.get(1));
		dt1.beforeFirst();
		
		while(dt1.next()) {
			JSONObject platform = new JSONObject();
			platform.put("OID", dt1.getLong("OID"));
			platform.put("name", dt1.getString("name"));
			JSONArray detail = new JSONArray();
			// The inner loop runs dt to its end for every platform, so it must be rewound here or
			// only the first platform would receive details.
			dt.beforeFirst();
			while(dt.next()) {
				// Long.equals compares the ids by value, which == on boxed Longs would not do for
				// large ids.
				if(dt1.getLong("OID").equals(dt.getLong("PlatformId"))) {
					JSONObject json = new JSONObject();
					json.put("no", dt.getString("no"));
					// Only status 400 and status 900 get their own labels; any other status keeps
					// this default label.
					String status = "\u5df2\u8f93\u5165";
					if(dt.getInt("status")==400) {
						status = "\u5df2\u5165\u573a";
					}else if(dt.getInt("status")==900) {
						status = "\u5df2\u5b8c\u6210";
					}
					json.put("status", status);
					json.put("reservationtype", getReservationType(dt.getInt("reservationtype")));
					json.put("refno", dt.getString("refno"));
					// This "name" is the carrier's name from the left join, not the platform name
					// read from dt1.
					json.put("carrier", dt.getString("name"));
					json.put("driver", dt.getString("driver"));
					json.put("trucklicenseno", dt.getString("trucklicenseno"));
					String StartTime = converTime(dt.getDateTime("StartTime"));
					String EndTime = converTime(dt.getDateTime("EndTime"));
					// For example, 08:30 to 10:00 gives "8:30-10:00".
					json.put("bookTime",StartTime+"-"+EndTime);
					detail.put(json);
				}
			}
			platform.put("dataDtl", detail);
			result.put(platform);
		}
		
		return result;
	}
	
	
	/**
	 * Codes 1 to 6 each map to a fixed label and any other code keeps the default; unboxing a null
	 * n in the switch throws NullPointerException.
	 */
	private String getReservationType(Integer n) {
		String ReservationType = "\u5176\u4ed6";
		switch (n) {
		case 1:
			ReservationType =  "\u5165\u5e93\u6536\u8d27";
			break;
		case 2:
			ReservationType =  "\u9000\u8d27\u6536\u8d27";
			break;
		case 3:
			ReservationType =  "\u51fa\u5e93\u53d1\u8d27";
			break;
		case 4:
			ReservationType =  "\u9000\u5382\u53d1\u8d27";
			break;
		case 5:
			ReservationType =  "\u8fd0\u8f93\u53d1\u8d27";
			break;
		case 6:
			ReservationType =  "\u8fd0\u8f93\u5230\u8d27";
			break;
		default:
			break;
		}
		return ReservationType;
	}
	
	private String converTime(Date dateTime) {
		// In Date.toString's format the hour and minute sit at indices 11 to 16, so 08:30 yields
		// "8:30" after the leading zero is dropped, while 14:05 stays "14:05".
		String date = dateTime.toString().substring(11,16);
		if("0".equals(dateTime.toString().substring(11,12))) {
			date = dateTime.toString().substring(12,16);
		}
		return date;
	}
	
}
