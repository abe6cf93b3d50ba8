/*
 * Turns a receiving, inbound-notice or return-notice document into a finished putaway transaction
 * and saves it, using the caller's edited line table as the final list of lines. The source is
 * loaded by oid and mapped into a target document without saving. The target is stamped as done by
 * the operator. Its detail rows are then pruned to the kept lines, updated from the edited values,
 * and extended with new lines copied from a template row. The result is saved as LRP_WMTx and the
 * method returns true.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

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
import java.util.HashMap;
import java.util.Map;

public class LRP_PutawayByReceive implements IExtService   {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// Parameters are positional: source oid, operator id and transaction type code, so fewer
		// than three entries throws.
		Long oid = TypeConvertor.toLong(paras.get(0));		
		Long OpID = TypeConvertor.toLong(paras.get(1));		
		String txTypeCode = TypeConvertor.toString(paras.get(2));
		// Line table of the caller's document holding the edited putaway lines; each row's LineOID
		// refers to a source line, and rows with LineOID 0 are handled as new lines below.
		DataTable dt  = context.getDocument().get("LRP_WMTx_LTX");
		
		DefaultContext cContext = ContextBuilder.getDefaultContext(context, oid);
		LoadData ld;
		String mapKey = "";
		// Codes 101, 102 and 103 load an LRP_WMTx source and choose a matching map; any other code
		// besides d and e also loads LRP_WMTx but keeps an empty map key.
		if (txTypeCode.equals("101")) {
			mapKey = "Tx101-Tx111";
		}
		if (txTypeCode.equals("102")) {
			mapKey = "Tx102-Tx111";
		}
		if (txTypeCode.equals("103")) {
			mapKey = "Tx103-Tx111";
		}
		// Codes d and e load a notice document instead of a transaction and map it with the notice
		// map.
		if(txTypeCode.equals("d")) {
			ld =new LoadData("LRP_InboundNotice",oid);
			mapKey = "InboundNotice-Tx112";
			
		} else if(txTypeCode.equals("e")) {
			ld =new LoadData("LRP_ReturnNotice",oid);
			mapKey = "ReturnNotice-Tx112";
		} else {
		   ld = new LoadData("LRP_WMTx",oid);
		}
		Document srcdoc = ld.load(cContext, null);

		MidDataMapUtil util = new MidDataMapUtil();		
		// The mapped document exists only in memory here; it is saved once at the end, after all
		// line edits.
		Document tgtDoc =  util.mapWithoutSave(cContext, mapKey, srcdoc, "");
		
		
		tgtDoc.get("LRP_WMTx_H");
		DataTable dtDetail = tgtDoc.get("LRP_WMTx_L");
		
		Date d = new Date();
		// Header row 0 is marked finished: completion and accept times share one timestamp, the
		// operator becomes warehouse keeper and status is set to 900.
		tgtDoc.get(0).setObject("FinishDateTime", d);
		tgtDoc.get(0).setObject("AcceptTaskDateTime", d);
		tgtDoc.get(0).setObject("FinishDateTime", d);
		tgtDoc.get(0).setObject("WarehouseKeeperId", OpID);
		tgtDoc.get(0).setInt("Status",900);
		tgtDoc.setModified();
		
		// Set of LineOIDs still present in the edited lines, used only as a membership test, so
		// keys and values are the same.
		Map<Long,Long> mapall = new HashMap<Long,Long>();
		
		dt.beforeFirst();
		while (dt.next()) {
			mapall.put(dt.getLong("LineOID"), dt.getLong("LineOID"));
		}
		//还原 把已经删除的去除 detail
		dtDetail.beforeFirst();
		while (dtDetail.next()) {
			// Rewinding after each delete restarts the scan so no row is skipped when later rows
			// shift up; the loop ends once a full pass finds every SrcOID in the set.
			if (!mapall.containsKey(dtDetail.getLong("SrcOID"))) {
			   dtDetail.delete();
			   dtDetail.beforeFirst();
			}
		}	
		// 修改与增加商品line信息
		int mappedRows = dtDetail.size();
		// mappedRows is taken before any append, so the matching loop below only visits surviving
		// mapped rows and never the rows appended for new lines.
		for (int j = 0; j < dt.size(); j++) {
			//修改
			Long LineOID = dt.getLong(j,"LineOID");
			// A LineOID of 0 appends a row cloned column by column from row 0 of the detail table,
			// so at least one mapped row must survive the pruning; its OID is cleared so it is
			// saved as a new row.
			if(LineOID==0) {
				dtDetail.afterLast();
				dtDetail.insert();
				int colCount = dtDetail.getMetaData().getColumnCount();
				for(int coli=0;coli<colCount;coli++) {					
					dtDetail.setObject(dtDetail.size()-1, coli, dtDetail.getObject(0, coli));
				}
				dtDetail.setObject(dtDetail.size()-1,"OID",null);
				dtDetail.setNumeric(dtDetail.size()-1,"Qty",dt.getNumeric(j,"Qty"));
				String sql = "select m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_Material m";
				sql += " where m.OID="+dt.getLong(j,"MaterialId");
				DataTable dtMaterial = context.getDBManager().execPrepareQuery(sql, new Object[0]);
				// BasicQty is the qty in the material's basic unit: when the line unit equals the
				// PackingUnit it is multiplied by PackingQty, e.g. 3 packs with PackingQty 12 give
				// 36; otherwise it stays the entered qty.
				BigDecimal trueBasicQty = dt.getNumeric(j,"Qty");
				if(TypeConvertor.toString(dtDetail.getString(dtDetail.size()-1, "MaterialUnit")).equals(TypeConvertor.toString(dtMaterial.getString(0,"PackingUnit")))){
					trueBasicQty = trueBasicQty.multiply(dtMaterial.getNumeric(0, "PackingQty"));
				}
				dtDetail.setNumeric(dtDetail.size()-1,"BasicQty",trueBasicQty);
				dtDetail.setInt(dtDetail.size()-1,"Status",90);
				dtDetail.setObject(dtDetail.size()-1,"DestBatchNo",dt.getString(j, "DestBatchNo"));
				//LocationId		
				String lsql = "select oid  from LRP_Location where code = ?";
				// The location code is resolved to location, storage area and storeroom ids; when
				// the code matches no location, the values copied from the template row are left
				// in place.
				DataTable dtLocation = context.getDBManager().execPrepareQuery(lsql, new Object[] { dt.getString(j, "LocationCode") });
				if (dtLocation.size() > 0) {
					dtDetail.setObject(dtDetail.size()-1,"DestLocationId", dtLocation.getLong("oid"));
				}
				//StoreareaId
				String ssql = "select StoreareaId from  LRP_Location  where code = ?";
				DataTable dtStorearea = context.getDBManager().execPrepareQuery(ssql, new Object[] { dt.getString(j, "LocationCode") });
				if (dtStorearea.size() > 0) {
					dtDetail.setObject(dtDetail.size()-1, "DestStoreareaId", dtStorearea.getLong("StoreareaId"));
				}

				//StoreRoomId
				String stSql = "select storeroomId from  LRP_Location  where code = ?";
				DataTable dtStoreroom = context.getDBManager().execPrepareQuery(stSql, new Object[] { dt.getString(j, "LocationCode") });
				if (dtStoreroom.size() > 0) {
					dtDetail.setObject(dtDetail.size()-1, "DestStoreroomId", dtStoreroom.getLong(0, "storeroomId"));
				}
								
			}
			// Existing rows are matched by SrcOID against the edited LineOID and get the same qty,
			// unit conversion, status 90, batch and location values as new rows.
			for (int i = 0; i < mappedRows; i++) {
					Long srcOID = dtDetail.getLong(i,"SrcOID");
					if(srcOID.equals(LineOID)) {
						dtDetail.setObject(i,"Qty",dt.getNumeric(j,"Qty"));
						
						String sql = "select m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_Material m";
						sql += " where m.OID="+dt.getLong(j,"MaterialId");
						DataTable dtMaterial = context.getDBManager().execPrepareQuery(sql, new Object[0]);
						BigDecimal trueBasicQty = dt.getNumeric(j,"Qty");
						if(TypeConvertor.toString(dtDetail.getString(i, "MaterialUnit")).equals(TypeConvertor.toString(dtMaterial.getString(0,"PackingUnit")))){
							trueBasicQty = trueBasicQty.multiply(dtMaterial.getNumeric(0, "PackingQty"));
						}
						dtDetail.setNumeric(i,"BasicQty",trueBasicQty);
						dtDetail.setInt(i,"Status",90);
						dtDetail.setObject(i,"DestBatchNo",dt.getString(j, "DestBatchNo"));	
						//LocationId		
						String lsql = "select oid  from LRP_Location where code = ?";
						// When the location code matches nothing, the mapped destination ids stay
						// unchanged.
						DataTable dtLocation = context.getDBManager().execPrepareQuery(lsql, new Object[] { dt.getString(j, "LocationCode") });
						if (dtLocation.size() > 0) {
							dtDetail.setObject(i, "DestLocationId", dtLocation.getLong("oid"));
						}

						//StoreareaId
						String ssql = "select StoreareaId from  LRP_Location  where code = ?";
						DataTable dtStorearea = context.getDBManager().execPrepareQuery(ssql, new Object[] { dt.getString(j, "LocationCode") });
						if (dtStorearea.size() > 0) {
							dtDetail.setObject(i, "DestStoreareaId", dtStorearea.getLong("StoreareaId"));
						}

						//StoreRoomId
						String stSql = "select storeroomId from  LRP_Location  where code = ?";
						DataTable dtStoreroom = context.getDBManager().execPrepareQuery(stSql, new Object[] { dt.getString(j, "LocationCode") });
						if (dtStoreroom.size() > 0) {
							dtDetail.setObject(i, "DestStoreroomId", dtStoreroom.getLong(0, "storeroomId"));
						}
					}
			}		
		}
		// The save runs in a fresh context built from the caller's context, not the one used to
		// load the source.
		cContext = new DefaultContext(context);
		SaveData sa = new SaveData("LRP_WMTx",null,tgtDoc);		
		sa.save(cContext);
		    
		   return  true;
	}
}
