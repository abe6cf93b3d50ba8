/*
 * Pushes a source notice into a completed warehouse transaction. paras.get(2) chooses the source
 * form and map key: "a" is LRP_InboundNotice, "b" is LRP_ReturnNotice and "c" is LRP_CrossDocking.
 * The source is loaded by the OID in paras.get(0) and mapped into an LRP_WMTx document. The head
 * is marked 900 with the operator from paras.get(1). Each detail line is then overwritten from the
 * row at the same index in LRP_WMTx_TXL, with its quantity, basic quantity, destination batch,
 * area, room and location, set to status 90, and the result is saved once.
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
import java.util.ArrayList;
import java.util.Date;

public class LRP_ReceiveByNotice implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		DataTable dt1 = context.getDocument().get("LRP_WMTx_TXL");  // 临时表
		Long OID = TypeConvertor.toLong(paras.get(0));  // 已经是来源订单OID，下推表头对应查询条件OID	
		Long OpID = TypeConvertor.toLong(paras.get(1));  // 当前登入用户
		String txTypeCode = TypeConvertor.toString(paras.get(2)); //下推时已知的单据类型 a=101,b=103,c=104
		DefaultContext cContext = ContextBuilder.getDefaultContext(context, OID);
		//下推单据类型，都用下推。。。
		LoadData ld = new LoadData("LRP_InboundNotice", OID.longValue());	// 加载单据
		String mapKey = "";  // mapkey

		if(txTypeCode.equals("a"))
		{
			//1 首先 判断源单据类型
			ld = new LoadData("LRP_InboundNotice", OID.longValue());
			mapKey="InboundNotice-Tx101";
		}
		if(txTypeCode.equals("b"))
		{
			//1 首先 判断源单据类型
			ld = new LoadData("LRP_ReturnNotice", OID.longValue());
			mapKey="ReturnNotice-Tx103";

		}
		if(txTypeCode.equals("c"))
		{
			//1 首先 判断源单据类型
			ld = new LoadData("LRP_CrossDocking", OID.longValue());
			mapKey="CrossDock-Tx104";

		}
		if (mapKey.length() == 0) {
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0132", "通知单的类型");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0133", "不能下推");
			throw new CustomUserException(1, errormsg1 + txTypeCode + errormsg2);
		}

		Document srcdoc= ld.load(cContext,null); 
		//初始化转换Map转换对象
		MidDataMapUtil Util= new MidDataMapUtil();
		Document tgtDoc = Util.mapWithoutSave(cContext, mapKey, srcdoc, "");
		DataTable dtDetail = tgtDoc.get("LRP_WMTx_L");
		Date d= new Date(); 
		tgtDoc.get(0).setObject("FinishDateTime", d);
		tgtDoc.get(0).setObject("AcceptTaskDateTime", d);
		tgtDoc.get(0).setObject("FinishDateTime", d);
		tgtDoc.get(0).setObject("WarehouseKeeperId",OpID);
		tgtDoc.get(0).setInt("Status",900);// 100待仓管员接单  200已接单  900已调整完成  1000已关闭
		tgtDoc.setModified();
		// Temporary rows are paired with mapped detail rows by index, not by any key.
		for (int i = 0; i < dt1.size(); i++) {
			//如果dt1里面的行超过dtDetail行。。插入一行第一行默认数据，后面重新赋值
			if(i==dtDetail.size())
			{
				dtDetail.afterLast();
				dtDetail.insert();
				int colCount=dtDetail.getMetaData().getColumnCount();
				for (int coli = 0; coli < colCount; coli++) {
					dtDetail.setObject(i, coli, dtDetail.getObject(0, coli));
				}
				dtDetail.setNumeric(i,"Qty",dt1.getNumeric(i, "Qty"));
			}
			dtDetail.setObject(i,"Qty",dt1.getNumeric(i, "Qty"));

			String sql="select m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_Material m";
			sql=sql+" where m.OID="+dt1.getLong(i, "MaterialId");
			DataTable dtMaterial=context.getDBManager().execPrepareQuery(sql, new Object[]{});
			// If the line's unit equals the material's packing unit, the quantity is multiplied by
			// PackingQty, so 3 boxes of 12 give a BasicQty of 36; otherwise BasicQty equals Qty.
			BigDecimal trueBasicQty = dt1.getNumeric(i, "Qty");
			if(TypeConvertor.toString(dtDetail.getString(i, "MaterialUnit")).equals(TypeConvertor.toString(dtMaterial.getString(0, "PackingUnit")))) {
				trueBasicQty = trueBasicQty.multiply(dtMaterial.getNumeric(0,"PackingQty"));
			}
			dtDetail.setNumeric(i, "BasicQty", trueBasicQty);
			dtDetail.setInt(i,"Status",90);
			dtDetail.setObject(i,"DestBatchNo",dt1.getString(i, "DestBatchNo"));
			dtDetail.setObject(i,"DestStoreareaId",dt1.getLong(i,"DestStoreareaId"));
			String ssql="select storeroomid  from LRP_Storearea where oid = ?";
			DataTable dtStoreroom=context.getDBManager().execPrepareQuery(ssql, new Object[]{ dt1.getLong(i,"DestStoreareaId") });
			// The destination room is set only when the storage area row exists; otherwise the
			// mapped value is kept.
			if(dtStoreroom.size()>0) {
				dtDetail.setObject(i, "DestStoreroomId", dtStoreroom.getLong("storeroomid"));
			}
			String stSql= "select oid  from LRP_Location where Storeareaid = ?";
			DataTable dtLocation=context.getDBManager().execPrepareQuery(stSql, new Object[]{ dt1.getLong(i,"DestStoreareaId") });
			// The first location the query returns for the area is chosen; the query has no ORDER
			// BY.
			if(dtLocation.size()>0) {
				dtDetail.setObject(i, "DestLocationId", dtLocation.getLong(0, "oid"));
			}

		}
		// The save runs in a fresh copy of the caller's context, not in the context that loaded
		// the source.
		cContext= new DefaultContext(context);
		SaveData sa=new SaveData("LRP_WMTx",null,tgtDoc);
		sa.save(cContext);
		return true;
	}

}
