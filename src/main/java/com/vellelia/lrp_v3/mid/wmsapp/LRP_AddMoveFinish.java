/*
 * Turns the rows of the current document's Tx301_2Add grid into 301 warehouse transactions, one
 * LRP_WMTx document per distinct owner. Each line moves a row's on-hand quantity from its own
 * location to the location whose code is the first parameter. doCmd collects the owners, then for
 * each one filters the grid and builds the head and lines. It saves each document with head Status
 * 200 and line Status 10, then saves it again with 900 and 90. saveTJ does every save in its own
 * derived context and commits after each document, so each owner's transaction is stored before
 * the next one is built.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class LRP_AddMoveFinish implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {

		String srcLocationCode = TypeConvertor.toString(params.get(0));
		Long warehouseKeeperId = TypeConvertor.toLong(params.get(1));
		Set<Document> savedocs = new HashSet<Document>();
		DataTable dt = context.getDocument().get("Tx301_2Add");
		DefaultContext nContext = new DefaultContext(context);
		// Maps 0, 1, 2 and so on to each distinct OwnerId in the order first seen in the grid. The
		// containsValue check keeps duplicates out, so an owner appearing on several rows still
		// yields a single document.
		Hashtable<Integer, Long> list = new Hashtable<Integer, Long>();
		dt.beforeFirst();
		int m = 0;
		while (dt.next()) {
			Long ownerId = dt.getLong("OwnerId");
			if (!list.containsValue(ownerId)) {
				list.put(m, ownerId);
				m++;
			}
		}
		String querylocationStr = "select oid from lrp_location where code=?";
		String queryMaterialBasicUnitStr = "select BasicUnit from LRP_Material where oid=?";
		// The oid of the transaction type with code 301 is looked up once and written to every
		// head alongside the literal code.
		String getTxTypeIdByCode = "select oid from LRP_WarehouseTxType where Code='301'";
		DataTable txTypeIddT = context.getDBManager().execPrepareQuery(getTxTypeIdByCode);
		Long txTypeId = TypeConvertor.toLong(txTypeIddT.getObject("oid"));

		// The location named by the first parameter is resolved to its oid once before the loop;
		// it serves as the destination of every line.
		Long srcLocationId = TypeConvertor
				.toLong(context.getDBManager().execPrepareQuery(querylocationStr, srcLocationCode).getObject("oid"));
		Long ownerId = 0l;
		String querySS = "select StoreroomId, StoreareaId from LRP_Location where oid=?";
		for (int i = 0; i < list.size(); i++) {
			if (!list.containsKey(i)) {
				break;
			}

			// Restricts dt to the current owner's rows, so dt.size() and the indexed reads below
			// cover only that owner; the filter is set anew on each pass.
			dt.setFilter("dt.OwnerId==" + list.get(i));
			dt.filter();

			Document WMTxDB = getNewTransJobDoc(nContext, "LRP_WMTx");
			WMTxDB.setNew();
			DataTable WMTxDBht = WMTxDB.get("LRP_WMTx_H");
			DataTable WMTxDBdt = WMTxDB.get("LRP_WMTx_L");

			ownerId = list.get(i);
			WMTxDBht.setLong("ownerId", ownerId);
			WMTxDBht.setInt("Status", 200);
			WMTxDBht.setString("TxTypeCode", "301");
			WMTxDBht.setLong("TxTypeId", txTypeId);
			// The warehouse center comes from the first filtered row only.
			WMTxDBht.setLong("WarehouseCenterId", TypeConvertor.toLong(dt.getObject(0, "WarehouseCenterId")));
			WMTxDBht.setLong("WarehouseKeeperId", warehouseKeeperId);
			// Transaction time and finish time are both set to the moment of the call.
			WMTxDBht.setDateTime("TxDateTime", TypeConvertor.toDate(new Date()));
			WMTxDBht.setDateTime("FinishDateTime", TypeConvertor.toDate(new Date()));

			for (int j = 0; j < dt.size(); j++) {

				Long materialId = TypeConvertor.toLong(dt.getObject(j, "MaterialId"));
				String batchNo = TypeConvertor.toString(dt.getObject(j, "BatchNo"));
				BigDecimal onhandQty = TypeConvertor.toBigDecimal(dt.getObject(j, "OnhandQty"));

				Long locationId = TypeConvertor.toLong(dt.getObject(j, "locationId"));
				Date manufDate = TypeConvertor.toDate(dt.getObject(j, "ManufDate"));
				Date expireDate = TypeConvertor.toDate(dt.getObject(j, "ExpireDate"));
				Long projectId = TypeConvertor.toLong(dt.getObject(j, "ProjectId"));
				Date recvDate = TypeConvertor.toDate(dt.getObject(j, "RecvDate"));
				String strUserDef1 = TypeConvertor.toString(dt.getObject(j, "StrUserDef1"));
				String strUserDef2 = TypeConvertor.toString(dt.getObject(j, "StrUserDef2"));
				String strUserDef3 = TypeConvertor.toString(dt.getObject(j, "StrUserDef3"));
				String strUserDef4 = TypeConvertor.toString(dt.getObject(j, "StrUserDef4"));
				String strUserDef5 = TypeConvertor.toString(dt.getObject(j, "StrUserDef5"));
				Long dictUserDef1 = TypeConvertor.toLong(dt.getObject(j, "DictUserDef1"));
				Long dictUserDef2 = TypeConvertor.toLong(dt.getObject(j, "DictUserDef2"));
				Long dictUserDef3 = TypeConvertor.toLong(dt.getObject(j, "DictUserDef3"));
				Long dictUserDef4 = TypeConvertor.toLong(dt.getObject(j, "DictUserDef4"));
				Long dictUserDef5 = TypeConvertor.toLong(dt.getObject(j, "DictUserDef5"));
				Date dateUserDef1 = TypeConvertor.toDate(dt.getObject(j, "DateUserDef1"));
				Date dateUserDef2 = TypeConvertor.toDate(dt.getObject(j, "DateUserDef2"));
				BigDecimal NumUserDef1 = TypeConvertor.toBigDecimal(dt.getObject(j, "NumUserDef1"));
				BigDecimal NumUserDef2 = TypeConvertor.toBigDecimal(dt.getObject(j, "NumUserDef2"));
				BigDecimal NumUserDef3 = TypeConvertor.toBigDecimal(dt.getObject(j, "NumUserDef3"));

				Long materialStatusId = TypeConvertor.toLong(dt.getObject(j, "MaterialStatusId"));
				Long refLineOID = TypeConvertor.toLong(dt.getObject(j, "RefLineOID"));
				String handingUnitNo = TypeConvertor.toString(dt.getObject(j, "HandingUnitNo"));

				WMTxDBdt.afterLast();
				WMTxDBdt.insert();
				WMTxDBdt.setLong("MaterialId", materialId);
				WMTxDBdt.setString("SrcBatchNo", batchNo);
				// Qty and BasicQty both get the on-hand quantity. The unit written is the
				// material's basic unit, which keeps the two numbers equal.
				WMTxDBdt.setNumeric("BasicQty", onhandQty);
				WMTxDBdt.setNumeric("Qty", onhandQty);
				String materialBasicUnitStr = "select BasicUnit from LRP_Material where oid=?";
				DataTable materialBasicUnittb = context.getDBManager().execPrepareQuery(materialBasicUnitStr,
						materialId);
				WMTxDBdt.setString("MaterialUnit", TypeConvertor.toString(materialBasicUnittb.getObject("BasicUnit")));

				// 根据location查询所属仓库，库区
				DataTable srctb = context.getDBManager().execPrepareQuery(querySS, locationId);
				DataTable desttb = context.getDBManager().execPrepareQuery(querySS, srcLocationId);
				WMTxDBdt.setLong("SrcStoreareaId", srctb.getLong("StoreareaId"));
				WMTxDBdt.setLong("SrcStoreroomId", srctb.getLong("StoreroomId"));
				WMTxDBdt.setLong("SrcLocationId", locationId);

				WMTxDBdt.setLong("DestStoreareaId", desttb.getLong("StoreareaId"));
				WMTxDBdt.setLong("DestStoreroomId", desttb.getLong("StoreroomId"));
				WMTxDBdt.setLong("DestLocationId", srcLocationId);

				WMTxDBdt.setDateTime("SrcManufDate", manufDate);
				WMTxDBdt.setDateTime("SrcExpireDate", expireDate);
				WMTxDBdt.setLong("SrcProjectId", projectId);
				WMTxDBdt.setDateTime("SrcRecvDate", recvDate);
				WMTxDBdt.setString("SrcStrUserDef1", strUserDef1);
				WMTxDBdt.setString("SrcStrUserDef2", strUserDef2);
				WMTxDBdt.setString("SrcStrUserDef3", strUserDef3);
				WMTxDBdt.setString("SrcStrUserDef4", strUserDef4);
				WMTxDBdt.setString("SrcStrUserDef5", strUserDef5);
				WMTxDBdt.setLong("SrcDictUserDef1", dictUserDef1);
				WMTxDBdt.setLong("SrcDictUserDef2", dictUserDef2);
				WMTxDBdt.setLong("SrcDictUserDef3", dictUserDef3);
				WMTxDBdt.setLong("SrcDictUserDef4", dictUserDef4);
				WMTxDBdt.setLong("SrcDictUserDef5", dictUserDef5);
				WMTxDBdt.setDateTime("SrcdateUserDef1", dateUserDef1);
				WMTxDBdt.setDateTime("SrcdateUserDef2", dateUserDef2);
				WMTxDBdt.setNumeric("SrcNumUserDef1", NumUserDef1);
				WMTxDBdt.setNumeric("SrcNumUserDef2", NumUserDef2);
				WMTxDBdt.setNumeric("SrcNumUserDef3", NumUserDef3);
				WMTxDBdt.setLong("SrcMaterialStatusId", materialStatusId);
				WMTxDBdt.setLong("SrcRefLineOID", refLineOID);
				WMTxDBdt.setString("SrcHandingUnitNo", handingUnitNo);
				// Reference line and handling unit are copied unchanged to the destination side,
				// so only location, room and area differ between source and destination.
				WMTxDBdt.setLong("DestRefLineOID", refLineOID);
				WMTxDBdt.setString("DestHandingUnitNo", handingUnitNo);
				WMTxDBdt.setInt("Status", 10);
				DataTable materialBasicUnit = context.getDBManager().execPrepareQuery(queryMaterialBasicUnitStr,
						materialId);
				WMTxDBdt.setString("MaterialUnit", TypeConvertor.toString(materialBasicUnit.getObject("BasicUnit")));
			}

			// Clearing the set first keeps it at this owner's single document, so saveTJ never
			// saves an earlier owner's transaction again.
			savedocs.clear();
			savedocs.add(WMTxDB);
			saveTJ(nContext, savedocs);
			// After the first save the head moves from 200 to 900 and each line from 10 to 90. The
			// line loop uses dt.size(), which under the owner filter equals the number of lines
			// inserted above.
			for (Document doc : savedocs) {

				DataTable dh = doc.get("LRP_WMTx_H");
				dh.setInt("Status", 900);

				for (int j = 0; j < dt.size(); j++) {
					WMTxDBdt.setInt(j, "Status", 90);
				}

			}

			saveTJ(nContext, savedocs);
		}
		return null;
	}

	/**
	 * Creates an empty document for the given data object key; callers mark it new themselves.
	 */
	private Document getNewTransJobDoc(DefaultContext context, String DOkey) throws Throwable {
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject(DOkey);
		Document TransJobDoc = DocumentUtil.newDocument(dataObject);
		return TransJobDoc;
	}

	/**
	 * Saves each document as LRP_WMTx through SaveData in a fresh context derived from the passed
	 * one, after setting the LRP_WMTx data object on the passed context. It commits after each
	 * document, and an empty set does nothing.
	 */
	private void saveTJ(DefaultContext context, Set<Document> savedocs) throws Throwable {
		if (savedocs.size() > 0) {
			for (Document doc : savedocs) {

				DefaultContext ncontext = new DefaultContext(context);
				SaveData sa = new SaveData("LRP_WMTx", null, doc);
				context.setDataObject(ncontext.getVE().getMetaFactory().getDataObject("LRP_WMTx"));

				sa.save(ncontext);
				context.getDBManager().commit();
			}
		}
	}

}
