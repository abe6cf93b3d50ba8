/*
 * Saves a new LRP_LogisticsAppointment document with the contact phone and contact name passed in,
 * owned by the calling user and given Status 100. The document is built empty from the data
 * object's metadata, its head row is filled, and it is then saved through SaveData under a context
 * derived from the caller's. Nothing is returned.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;

/**
 * 储存预约物流客户输入的联系人和联系电话
 */
public class LRP_QuickOrder implements IExtService{

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {

		// Parameters arrive phone first, then contact name.
		String ContactTel = TypeConvertor.toString(params.get(0));
		String Contactor = TypeConvertor.toString(params.get(1));
		
		MetaDataObject object =  context.getVE().getMetaFactory().getDataObject("LRP_LogisticsAppointment");
		
		Document doc = DocumentUtil.newDocument(object);
		
    	// The derived context is used only for the save.
    	DefaultContext ncontext = new DefaultContext(context);
		doc.setNew();
		
		DataTable dt = doc.get("LRP_LogisticsAppointment_H");
		
		dt.setLong("OwnerUserId", context.getEnv().getGuestUserID());
		// Every appointment saved here gets the same fixed Status of 100.
		dt.setInt("Status", 100);
		dt.setString("ContactTel", ContactTel);
		dt.setString("Contactor", Contactor);
		
		SaveData nsaveData = new SaveData("LRP_LogisticsAppointment",null,doc);
		nsaveData.save(ncontext);
		
		return null;
	}

}
