/*
 * Creates and saves a new polygon from a region name and a point string. The string is split on
 * ";" and each point is read as "longitude,latitude". Each point becomes a detail row numbered by
 * its position, and the header takes the region name plus values from the point list. The save
 * runs through a fresh context, and that context's transaction is then committed.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;

public class LRP_SavePolygonPoints implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras)
			throws Throwable {
		
		String strpoints=TypeConvertor.toString(paras.get(0));
		String strregionname = TypeConvertor.toString(paras.get(1));
		
		System.out.println(strpoints);
		// Only an exact empty string is rejected, so a name of spaces passes.
		if(strregionname.equals("")){
			
			String errormsg = MultilingualUtil.getLocaleString(context,
					"ErrorMessage", "Error0092", "区域名称不能为空！");
			throw new CustomUserException(1, errormsg);
				
		}
		
		//获取point集合
	
		ArrayList<String> al = getPointsInfo(strpoints);
		
		//创建document
		DefaultContext fcontext = new DefaultContext(context);
		MetaDataObject dataObject = fcontext.getVE().getMetaFactory().getDataObject("LRP_Polygon");
		Document Polygondoc = DocumentUtil.newDocument(dataObject);
		Polygondoc.setNew();
		DataTable Headdt = Polygondoc.get("LRP_Polygon_H");
		DataTable Detaildt = Polygondoc.get("LRP_Polygon_L");
		
		
		// With fewer than three points nothing is built or saved; for example "1,2;3,4" gives two
		// entries and throws here.
		if(al.size()<3){
			String errormsg = MultilingualUtil.getLocaleString(context,
					"ErrorMessage", "Error0093", "不是多边形，请确认！");
			throw new CustomUserException(1, errormsg);			
		} else {
			//填值
			Headdt.setString("region", strregionname);
			Headdt.setString("code", al.get(1));
			Headdt.setString("name",  al.get(1));
			
			for(int i = 0; i<al.size(); i++){
	
				Detaildt.afterLast();
				Detaildt.insert();
				
				// For "116.3,39.9" the longitude is "116.3" and the latitude is "39.9", both
				// stored as strings beside the full pointinfo text.
				String [] point = al.get(i).split(",");
				Detaildt.setInt("pointindex", i);
				Detaildt.setString("pointinfo", al.get(i));
				Detaildt.setString("Longitude", point[0]);
				Detaildt.setString("Latitude", point[1]);
				
			}
		}
			
		//保存
		SaveData sa = new SaveData("LRP_Polygon", null, Polygondoc);
		fcontext.setDataObject(fcontext.getVE().getMetaFactory().getDataObject("LRP_Polygon"));
		sa.save(fcontext);
		// The commit is made explicitly on the new context after the save.
		fcontext.getDBManager().commit();
		
		return true;
	}

	private ArrayList<String> getPointsInfo(String strPoints) {
		
		ArrayList<String> list = new ArrayList<String>();
		// Trailing empty parts are dropped, so "a;b;c;" gives three points, but an empty part
		// between separators, as in "a;;b", stays in the list.
		String [] points = strPoints.split(";");
		
		for (int i = 0; i < points.length; i++){
			list.add(points[i]);
		}
		return list;
	}

}
