/*
 * Records a receipt that has no prior notice as a finished warehouse transaction of type code 102.
 * The transaction type is looked up by that code and the owner by the passed owner code. A new
 * LRP_WMTx document is then built with a filled header. One detail line is appended for each row
 * of the first table in the caller's document, with destination attributes taken from an existing
 * stock record of the same material. The document is then saved under a derived context.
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

import java.util.ArrayList;
import java.util.Date;

public class LRP_NoInformReceive implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// Parameters in order: owner code, owner number, warehouse center ID, and the operator
		// stored as warehouse keeper.
		String ownerCode = TypeConvertor.toString(paras.get(0));
		String ownerNo = TypeConvertor.toString(paras.get(1));
		Long warehouseCenterId = TypeConvertor.toLong(paras.get(2));
		Long OpID = TypeConvertor.toLong(paras.get(3));
		DataTable dt = context.getDocument().get(0);
		String sql = "select OID from LRP_WarehouseTxType where Code='102'";
		DataTable dtTxType = context.getDBManager().execPrepareQuery(sql);
		// Both lookups read row 0 of their results, so type code 102 and the given owner code are
		// expected to exist.
		Long TxTypeId = TypeConvertor.toLong(dtTxType.getObject(0, "OID"));
		String sqll = "select OID from LRP_Owner where Code= ?";
		DataTable dtSql = context.getDBManager().execPrepareQuery(sqll,ownerCode);
		Long ownerID = TypeConvertor.toLong(dtSql.getObject(0, "OID"));
		
		MetaDataObject mo = context.getVE().getMetaFactory().getDataObject("LRP_WMTx");
		Document doc = DocumentUtil.newDocument(mo);
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");
		// The document is marked as new so that the save below stores it as a new transaction.
		doc.setNew();
		dtHead.setLong(0, "OwnerId", ownerID);
		dtHead.setString(0, "OwnerNo", ownerNo);
		dtHead.setLong(0, "WarehouseCenterId", warehouseCenterId);
		dtHead.setString(0, "TxTypeCode", "102");
		dtHead.setLong(0, "TxTypeId", TxTypeId);
		// A single Date is shared, so the transaction, acceptance and finish times are identical.
		// The header is created already in finished status 900.
		Date d = new Date();
		dtHead.setDateTime(0, "TxDateTime", d);
		dtHead.setDateTime(0, "AcceptTaskDateTime", d);
		dtHead.setDateTime(0, "FinishDateTime", d);
		dtHead.setLong(0, "WarehouseKeeperId", OpID);
		dtHead.setInt(0, "Status", 900);


		for (int i = 0; i < dt.size(); i++) {
			// append makes the new line current, so the setters below that take no row index fill
			// it.
			dtDetail.append();
			sql = "select * from LRP_Quant where MaterialId=?";
			// This query runs once per source row and reads stock of that row's material. The
			// destination attributes below are read from its first row, when one exists.
			DataTable dtQuant = context.getDBManager().execPrepareQuery(sql, dt.getLong(i, "MaterialId"));
			
			dtDetail.setLong("MaterialId", dt.getLong(i, "MaterialId"));
			dtDetail.setNumeric("Qty", dt.getNumeric(i, "Qty"));
			// BasicQty copies Qty with no packing-unit conversion.
			dtDetail.setNumeric("BasicQty", dt.getNumeric(i, "Qty"));
			dtDetail.setString("MaterialUnit", dt.getString(i, "MaterialUnit"));
			dtDetail.setInt("Status", 90);				// 单据行的状态值
			dtDetail.setString("DestBatchNo", dt.getString(i, "DestBatchNo"));
			// When the material has no stock record, the destination dates, location, status and
			// user fields stay unset. Only material, quantity, unit, batch and status come from
			// the source row.
			if (dtQuant.size() > 0) {
				dtDetail.setDateTime("DestManufDate", dtQuant.getDateTime(0, "ManufDate"));
				dtDetail.setDateTime("DestExpireDate", dtQuant.getDateTime(0, "ExpireDate"));
				dtDetail.setDateTime("DestRecvDate", dtQuant.getDateTime(0, "RecvDate"));
				dtDetail.setLong("DestProjectId", dtQuant.getLong(0, "ProjectId"));
				dtDetail.setString("DestStrUserDef1", dtQuant.getString(0, "StrUserDef1"));
				dtDetail.setString("DestStrUserDef2", dtQuant.getString(0, "StrUserDef2"));
				dtDetail.setString("DestStrUserDef3", dtQuant.getString(0, "StrUserDef3"));
				dtDetail.setString("DestStrUserDef4", dtQuant.getString(0, "StrUserDef4"));
				dtDetail.setString("DestStrUserDef5", dtQuant.getString(0, "StrUserDef5"));
				dtDetail.setLong("DestDictUserDef1", dtQuant.getLong(0, "DictUserDef1"));
				dtDetail.setLong("DestDictUserDef2", dtQuant.getLong(0, "DictUserDef2"));
				dtDetail.setLong("DestDictUserDef3", dtQuant.getLong(0, "DictUserDef3"));
				dtDetail.setLong("DestDictUserDef4", dtQuant.getLong(0, "DictUserDef4"));
				dtDetail.setLong("DestDictUserDef5", dtQuant.getLong(0, "DictUserDef5"));
				dtDetail.setDateTime("DestDateUserDef1", dtQuant.getDateTime(0, "DateUserDef1"));
				dtDetail.setDateTime("DestDateUserDef2", dtQuant.getDateTime(0, "DateUserDef2"));
				dtDetail.setNumeric("DestNumUserDef1", dtQuant.getNumeric(0, "NumUserDef1"));
				dtDetail.setNumeric("DestNumUserDef2", dtQuant.getNumeric(0, "NumUserDef2"));
				dtDetail.setNumeric("DestNumUserDef3", dtQuant.getNumeric(0, "NumUserDef3"));
				dtDetail.setLong("DestMaterialStatusId", dtQuant.getLong(0, "MaterialStatusId"));
				dtDetail.setLong("DestStoreroomId", dtQuant.getLong(0, "StoreroomId"));
				dtDetail.setLong("DestStoreareaId", dtQuant.getLong(0, "StoreareaId"));
				dtDetail.setLong("DestLocationId", dtQuant.getLong(0, "LocationId"));
				dtDetail.setString("DestHandingUnitNo", dtQuant.getString(0, "HandingUnitNo"));
				dtDetail.setLong("DestRefLineOID", dtQuant.getLong(0, "RefLineOID"));
			}
		}
		
		System.out.println("context========" + context);
		// The save runs under a context derived from the caller's.
		DefaultContext ncontext = new DefaultContext(context);
		SaveData save = new SaveData(mo, null, doc);
		System.out.println("ncontext========" + ncontext);
		save.save(ncontext);
		return true;
	}

}
