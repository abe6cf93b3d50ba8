/*
 * Creates and saves a new LRP_WMTx document that is already finished, for the outbound notice
 * whose No is the first parameter, and records the second parameter as the operator. The picked
 * rows come from the first table of the context's document. Head fields are copied from that
 * notice, and the transaction type is the one with code 213. Each picked row with a nonzero
 * PickQty becomes one detail line, filled from the lrp_quant row whose OID that picked row
 * carries.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

public class LRP_AppShipByLocation implements IExtService{

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		String No = TypeConvertor.toString(paras.get(0));
		Long OpID = TypeConvertor.toLong(paras.get(1));
		//取前端传过来的单据
		DataTable dt = context.getDocument().get(0);
		String sql = "select * from LRP_OutboundNotice_H where No=?";
		// Only row 0 of this result is read below, so the No is expected to match a notice.
		DataTable dtOutboundNotice = context.getDBManager().execPrepareQuery(sql, No);
		sql ="select OID from LRP_WarehouseTxType where Code='213'";
		// The OID of code 213 is read from row 0 and stored on the head next to the literal code.
		DataTable dtTxType = context.getDBManager().execPrepareQuery(sql);
		Long TxTypeId = TypeConvertor.toLong(dtTxType.getObject(0, "OID"));
		MetaDataObject mo = context.getVE().getMetaFactory().getDataObject("LRP_WMTx");
		Document doc = DocumentUtil.newDocument(mo);
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");
		doc.setNew();
		
		dtHead.setLong(0, "OwnerId", dtOutboundNotice.getLong(0,"OwnerId"));
		dtHead.setString(0, "OwnerNo", dtOutboundNotice.getString(0,"OwnerNo"));
		//RefNo
		dtHead.setString(0, "RefNo", No);
		//TxTypeCode
		dtHead.setString(0, "TxTypeCode", "213");
		//TxTypeId
		dtHead.setLong(0, "TxTypeId", TxTypeId);
		//WarehouseCenter赋值
		dtHead.setLong(0, "WarehouseCenterId", dtOutboundNotice.getLong(0, "WarehouseCenterId"));
		//时间
		Date d = new Date();
		// One timestamp serves as the transaction, acceptance and finish time, so the document is
		// recorded as accepted and finished at the moment it is created.
		dtHead.setDateTime(0, "TxDateTime", d);
		dtHead.setDateTime(0, "AcceptTaskDateTime", d);
		dtHead.setDateTime(0, "FinishDateTime", d);
		//仓管员
		dtHead.setLong(0, "WarehouseKeeperId", OpID);
		//状态
		dtHead.setInt(0, "Status", 900);
		for (int i = 0;i < dt.size();i++) {
			// PickQty is rounded away from zero to a whole number before the compare, so only an
			// exact zero is skipped. For example, 0.3 becomes 1 and still gets a line, while 0.00
			// becomes 0 and gets none.
			if (dt.getNumeric(i, "PickQty").setScale(0, RoundingMode.UP).equals(BigDecimal.ZERO)) {
				
			}else {
				// append adds a row and makes it current, so every setter below that takes no row
				// index writes to this new line.
				dtDetail.append();
				sql ="select q.*,m.BasicUnit from lrp_quant q join LRP_Material m on q.MaterialId=m.oid"+
							" where q.OID=?";
				// The picked row's OID is used as the lrp_quant OID, and the join adds the
				// material's BasicUnit. Row 0 of the result supplies every Src field below.
				DataTable dtQuant = context.getDBManager().execPrepareQuery(sql,TypeConvertor.toLong(dt.getObject(i, "OID")));
				dtDetail.setLong("MaterialId", dt.getLong(i, "MaterialId"));
				dtDetail.setNumeric("Qty", dt.getNumeric(i, "PickQty"));
				// Qty and BasicQty are both the PickQty, and the unit is the material's BasicUnit,
				// so the line is stated in the basic unit with no conversion.
				dtDetail.setNumeric("BasicQty", dt.getNumeric(i, "PickQty"));
				dtDetail.setString("MaterialUnit", dtQuant.getString(0, "BasicUnit"));
				dtDetail.setInt("Status", 90);
				//Src
				dtDetail.setString("SrcBatchNo",dtQuant.getString(0, "BatchNo"));
				dtDetail.setDateTime("SrcManufDate", dtQuant.getDateTime(0, "ManufDate"));
				dtDetail.setDateTime("SrcExpireDate", dtQuant.getDateTime(0, "ExpireDate"));
				dtDetail.setDateTime("SrcRecvDate", dtQuant.getDateTime(0, "RecvDate"));
				dtDetail.setLong("SrcProjectId", dtQuant.getLong(0, "ProjectId"));
				dtDetail.setString("SrcStrUserDef1", dtQuant.getString(0, "StrUserDef1"));
				dtDetail.setString("SrcStrUserDef2", dtQuant.getString(0, "StrUserDef2"));
				dtDetail.setString("SrcStrUserDef3", dtQuant.getString(0, "StrUserDef3"));
				dtDetail.setString("SrcStrUserDef4", dtQuant.getString(0, "StrUserDef4"));
				dtDetail.setString("SrcStrUserDef5", dtQuant.getString(0, "StrUserDef5"));
				dtDetail.setLong("SrcDictUserDef1", dtQuant.getLong(0, "DictUserDef1"));
				dtDetail.setLong("SrcDictUserDef2", dtQuant.getLong(0, "DictUserDef2"));
				dtDetail.setLong("SrcDictUserDef3", dtQuant.getLong(0, "DictUserDef3"));
				dtDetail.setLong("SrcDictUserDef4", dtQuant.getLong(0, "DictUserDef4"));
				dtDetail.setLong("SrcDictUserDef5", dtQuant.getLong(0, "DictUserDef5"));
				dtDetail.setDateTime("SrcDateUserDef1", dtQuant.getDateTime(0, "DateUserDef1"));
				dtDetail.setDateTime("SrcDateUserDef2", dtQuant.getDateTime(0, "DateUserDef2"));
				dtDetail.setNumeric("SrcNumUserDef1", dtQuant.getNumeric(0, "NumUserDef1"));
				dtDetail.setNumeric("SrcNumUserDef2", dtQuant.getNumeric(0, "NumUserDef2"));
				dtDetail.setNumeric("SrcNumUserDef3", dtQuant.getNumeric(0, "NumUserDef3"));
				dtDetail.setLong("SrcMaterialStatusId", dtQuant.getLong(0, "MaterialStatusId"));
				dtDetail.setLong("SrcStoreroomId", dtQuant.getLong(0, "StoreroomId"));
				dtDetail.setLong("SrcStoreareaId", dtQuant.getLong(0, "StoreareaId"));
				dtDetail.setLong("SrcLocationId", dtQuant.getLong(0, "LocationId"));
				dtDetail.setString("SrcHandingUnitNo", dtQuant.getString(0, "HandingUnitNo"));
				dtDetail.setLong("SrcRefLineOID", dtQuant.getLong(0, "RefLineOID"));
			}
		}
		DefaultContext ncontext = new DefaultContext(context);
		SaveData save = new SaveData(mo, null, doc);
		save.save(ncontext);
		return true;
	}

}
