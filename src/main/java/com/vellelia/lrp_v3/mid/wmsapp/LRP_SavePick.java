/*
 * Completes a pick. It loads the LRP_WMTx document whose OID is in paras.get(0) and sets its head
 * to status 900 with a finish time. Each detail line is then reconciled with the temporary row
 * that has the same OID. A zero pick deletes the line, and a different pick rewrites Qty and
 * BasicQty and sets the line to 90. The command fails if no lines remain, and otherwise saves.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

public class LRP_SavePick implements IExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		DataTable dt =context.getDocument().get(0); //这个是临时表的主表数据
		Long OID = TypeConvertor.toLong(paras.get(0));//点击窗体按钮的上的主键
		DefaultContext cContext = ContextBuilder.getDefaultContext(context, OID);
		LoadData ld = new LoadData("LRP_WMTx", OID.longValue());	// 加载单据
		Document doc= ld.load(cContext,null); 	
		DataTable dtDetail=doc.get("LRP_WMTx_L");
		doc.get(0).setObject("FinishDateTime", new Date());
		doc.get(0).setInt("Status", 900);
		doc.setModified();
		for(int j=0;j<dtDetail.size();j++)
		{
			for ( int i=0;i<dt.size();i++) {
				if(dtDetail.getLong(j, "OID").equals(dt.getLong(i, "OID"))) {
					// Rounding up to scale 0 makes 0.00 compare equal to ZERO, while a fraction
					// such as 0.2 becomes 1, so only a pick of exactly zero deletes the line.
					if(dt.getNumeric(i,"PickQty").setScale(0, RoundingMode.UP).equals(BigDecimal.ZERO)) {
						dtDetail.delete(j);
						// Decrementing j makes the loop re-examine index j, which now holds the
						// row that followed the deleted one.
						j--;
					}
					else if(!dtDetail.getNumeric(j,"Qty").equals(dt.getNumeric(i, "PickQty")))
					{
						dtDetail.setNumeric(j,"Qty",dt.getNumeric(i, "PickQty"));
						String sql="select m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_Material m";
						sql=sql+" where m.OID="+dt.getLong(i, "MaterialId");
						DataTable dtMaterial=context.getDBManager().execPrepareQuery(sql, new Object[]{});
						BigDecimal trueBasicQty = dt.getNumeric(i, "PickQty");
						if(TypeConvertor.toString(dtDetail.getString(j, "MaterialUnit")).equals(TypeConvertor.toString(dtMaterial.getString(0, "PackingUnit")))) {
							trueBasicQty = trueBasicQty.multiply(dtMaterial.getNumeric(0,"PackingQty"));
						}
						dtDetail.setNumeric(j, "BasicQty", trueBasicQty);
						dtDetail.setInt(j,"Status",90);
					}
					// Only the first temporary row with a matching OID is applied to each detail
					// line.
					break;
				}
			}
		}
		if (dtDetail.size() == 0)
		{
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0134", "所有明细的拣货数量都是0，无法完成拣货");
			throw new CustomUserException(2, errormsg);
		}
		SaveData sa=new SaveData("LRP_WMTx",null,doc);
		sa.save(cContext);
		return true;
	}
}
