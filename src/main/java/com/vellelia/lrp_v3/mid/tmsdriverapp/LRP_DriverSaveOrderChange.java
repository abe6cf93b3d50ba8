/*
 * Saves the transport order in the current document, then pushes its sender and receiver details
 * and its first material line's weight and cubage to every LRP_TransportJob whose OrderNo equals
 * the order's No. Each job is loaded in its own context built for its OID, overwritten field by
 * field, and saved. Jobs are matched by order number text, not by a key.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;

public class LRP_DriverSaveOrderChange implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// Only header row 0 and detail row 0 act as sources; any other material rows are ignored.
		DataTable dtHead=context.getDocument().get("LRP_TransportOrder_H");
		DataTable dtDetail=context.getDocument().get("LRP_TransportMaterial_L");
		// The order is saved before the jobs are touched, so the jobs copy the values just saved.
		SaveData sa=new SaveData("LRP_TransportOrder",null,context.getDocument());
		sa.save(context);
		String sql="select OID from LRP_TransportJob_H where OrderNo=?";
		DataTable dt=context.getDBManager().execPrepareQuery(sql, new Object[]{dtHead.getString(0,"No")});
		// With no matching job nothing else happens and the call still returns true.
		if(dt.size()>0){
			for(int i=0;i<dt.size();i++){
				Long OID=dt.getLong(i,"OID");
				// Each job gets a context built for its own OID, used for both its load and its
				// save.
				DefaultContext nContext=ContextBuilder.getDefaultContext(context,OID);
				LoadData ld=new LoadData("LRP_TransportJob",OID);
				Document doc=ld.load(nContext,null);
				DataTable dtJHead=doc.get("LRP_TransportJob_H");
				DataTable dtJDetail=doc.get("LRP_TransportJobMat_L");
				setSendPartInfo(dtJHead,dtHead);
				setRecvPartInfo(dtJHead,dtHead);
				// Only row 0 of the job's material lines is updated, from row 0 of the order's
				// material lines.
				dtJDetail.setNumeric(0,"Weight",dtDetail.getNumeric(0,"Weight"));
				dtJDetail.setNumeric(0,"Cubage",dtDetail.getNumeric(0,"Cubage"));
				sa=new SaveData("LRP_TransportJob",null,doc);
				sa.save(nContext);
			}
		}
		return true;
	}
	
	/**
	 * Copies the ten sender fields from the source's current row to the destination's current row;
	 * column names are identical on both sides.
	 */
	private void setSendPartInfo(DataTable destdt,DataTable srcdt){
		destdt.setLong("SendPartyId",srcdt.getLong("SendPartyId"));
		destdt.setString("SendPartyName",srcdt.getString("SendPartyName"));
		destdt.setLong("SendProvinceId",srcdt.getLong("SendProvinceId"));
		destdt.setLong("SendCityId",srcdt.getLong("SendCityId"));
		destdt.setLong("SendDistrictId",srcdt.getLong("SendDistrictId"));
		destdt.setString("SendAddress",srcdt.getString("SendAddress"));
		destdt.setString("SendContactor",srcdt.getString("SendContactor"));
		destdt.setString("SendContactTel",srcdt.getString("SendContactTel"));
		destdt.setString("SendContactMobile",srcdt.getString("SendContactMobile"));
		destdt.setString("SendContactEmail",srcdt.getString("SendContactEmail"));
	}
	
	/**
	 * Copies the ten receiver fields the same way as setSendPartInfo.
	 */
	private void setRecvPartInfo(DataTable destdt,DataTable srcdt){
		destdt.setLong("RecvPartyId",srcdt.getLong("RecvPartyId"));
		destdt.setString("RecvPartyName",srcdt.getString("RecvPartyName"));
		destdt.setLong("RecvProvinceId",srcdt.getLong("RecvProvinceId"));
		destdt.setLong("RecvCityId",srcdt.getLong("RecvCityId"));
		destdt.setLong("RecvDistrictId",srcdt.getLong("RecvDistrictId"));
		destdt.setString("RecvAddress",srcdt.getString("RecvAddress"));
		destdt.setString("RecvContactor",srcdt.getString("RecvContactor"));
		destdt.setString("RecvContactTel",srcdt.getString("RecvContactTel"));
		destdt.setString("RecvContactMobile",srcdt.getString("RecvContactMobile"));
		destdt.setString("RecvContactEmail",srcdt.getString("RecvContactEmail"));
	}
	
}
