/*
 * Pushes a picking transaction of type 201, 203 or 205 down into a 211 transaction. It loads the
 * source LRP_WMTx document, maps it without saving and stamps the header as finished by the given
 * operator. It then reconciles each mapped detail line with the picked quantities in the calling
 * form's first table before saving. Lines whose pick quantity is zero are dropped, and the call
 * fails if none remain.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.map.MidDataMapUtil;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

public class LRP_ShipByPick implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras)
			throws Throwable {
		
		// Rows of the calling form; each one is matched to a mapped detail line when its OID
		// equals the line's SrcOID.
		DataTable dt= context.getDocument().get(0);
		Long OID = TypeConvertor.toLong(paras.get(0));
		Long OpID = TypeConvertor.toLong(paras.get(1));
		
		DefaultContext cContext = ContextBuilder.getDefaultContext(context, OID);
		
		LoadData ld = new LoadData("LRP_WMTx", OID);
		Document srcdoc =ld.load(cContext, null);
		DataTable dtHead = srcdoc.get("LRP_WMTx_H");
		String TypeCode =dtHead.getString(0, "TxTypeCode");
		
		String mapKey = "";
		
		// Only these three type codes have a mapping; any other code leaves mapKey empty and
		// raises error 1 below.
		if(TypeCode.equals("201"))	mapKey = "Tx201-Tx211";
		if(TypeCode.equals("203"))	mapKey = "Tx203-Tx211";
		if(TypeCode.equals("205"))	mapKey = "Tx205-Tx211";
		
		if(mapKey.length()==0)	{
			String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0135", "拣货单的类型");
			String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0136", "不能下推");
			
			throw new CustomUserException(1, errormsg1 + TypeCode + errormsg2);
		}
		
		MidDataMapUtil Util = new MidDataMapUtil();
		Document tgtDoc=Util.mapWithoutSave(cContext, mapKey, srcdoc, "");
		
		DataTable dtDetail = tgtDoc.get("LRP_WMTx_L");
		
		Date d = new Date();
		// Both timestamps share one Date, so the accepted and finished times are identical.
		tgtDoc.get(0).setObject("AcceptTaskDateTime", d);;
		tgtDoc.get(0).setObject("FinishDateTime", d);
		tgtDoc.get(0).setObject("WarehouseKeeperId", OpID);
		
		tgtDoc.get(0).setInt("Status", 900);
		
		tgtDoc.setModified();
		
		//再根据本Form上的数据对下推后的数据进行修正
		for (int j = 0; j < dtDetail.size(); j++) {
			for (int i = 0; i < dt.size(); i++) {
				if (dtDetail.getLong(j, "SrcOID").equals(dt.getLong(i, "OID"))) {
					// Rounding up to scale 0 lets equals() match ZERO whatever the original scale:
					// 0.00 becomes 0 and the line is deleted, while 0.3 becomes 1 and the line is
					// kept.
					if(dt.getNumeric(i, "PickQty").setScale(0, RoundingMode.UP).equals(BigDecimal.ZERO)){
						dtDetail.delete(j);
						// Deleting shifts the later rows down by one, so the index steps back to
						// revisit the row now at j.
						j--;
						break;
					}
					// BigDecimal.equals also compares scale, so 5 and 5.00 differ and such a line
					// is rewritten anyway.
					if(dtDetail.getNumeric(j, "Qty").equals(dt.getNumeric(i, "PickQty"))){
						break;
					}
					
					dtDetail.setNumeric(j, "Qty", dt.getNumeric(i, "PickQty"));
					
					String sql = "select m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_Material m";
					sql += " where m.OID=" + dt.getLong(i, "MaterialId");
					DataTable dtMaterial = context.getDBManager().execPrepareQuery(sql);
					
					BigDecimal trueBasicQty = dt.getNumeric(i, "PickQty");
					
					boolean isMatch = TypeConvertor.toString(dtDetail.getString(j, "MaterialUnit")).equals(TypeConvertor.toString(dtMaterial.getString(0,"PackingUnit")));
					// A quantity in packing units is converted to basic units; for example,
					// PickQty 3 with PackingQty 12 gives BasicQty 36. Otherwise BasicQty equals
					// PickQty.
					if (isMatch) {
						trueBasicQty = trueBasicQty.multiply(dtMaterial
								.getNumeric(0, "PackingQty"));
					}
					dtDetail.setNumeric(j, "BasicQty", trueBasicQty);
					dtDetail.setInt(j, "Status", 90);
					break;
				} 
			}
		}
		
		if(dtDetail.size()==0)	{
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage", "Error0137", "所有明细的发货数量都是0，无法完成发货");
			throw new CustomUserException(2, errormsg);
		}
				
		cContext = new DefaultContext(context);
		SaveData sa = new SaveData("LRP_WMTx", null, tgtDoc);
		sa.save(cContext);
		return true;
	}

}
