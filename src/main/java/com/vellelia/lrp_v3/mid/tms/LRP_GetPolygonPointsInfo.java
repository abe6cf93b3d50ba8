/*
 * Joins every polygon point into one string. Points are read by soid, then pointindex. Within a
 * polygon they are separated by ";", polygons are separated by "Z", and the result is prefixed
 * with "PI=".
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

public class LRP_GetPolygonPointsInfo implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras)
			throws Throwable {
		
		String strPointsInfo = "" ;
	
		String sql = "select * from LRP_Polygon_L order by soid,pointindex";
		DataTable dt = context.getDBManager().execPrepareQuery(sql,new Object[]{});

		long tmp = 0;
		dt.beforeFirst();
		while (dt.next()){
							
			if(tmp==0){
				
				strPointsInfo=strPointsInfo+dt.getString("pointinfo")+";";
				
			}else if (tmp==dt.getLong("soid").longValue()){
				
				strPointsInfo=strPointsInfo+dt.getString("pointinfo")+";";
				
			}else{
				//如果从下一个soid开始了，则前一个多边形结束，在其后加"Z"标示，并且开启新一轮验证
				strPointsInfo=strPointsInfo.substring(0, strPointsInfo.length()-1)+"Z"+dt.getString("pointinfo")+";";
				}
			
		tmp = dt.getLong("soid");
		}
		//去掉末尾";"，加上"PI="前缀
		if (strPointsInfo.length()>0){
			// With no rows, the result stays an empty string without the prefix.
			strPointsInfo = "PI="+ strPointsInfo.substring(0, strPointsInfo.length()-1);
		}
		
	return strPointsInfo;
	}

}
