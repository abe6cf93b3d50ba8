/*
 * Completes a putaway for one quant. It loads the quant row into a new LRP_QuoteQuant document,
 * but only if its on-hand quantity is positive and its location is unlocked. It maps that document
 * through RecvQuant-Tx113 into an LRP_WMTx transaction, then matches the mapped detail lines
 * against the submitted LRP_WMTx_LTX rows. A submitted row with a LineOID updates the mapped lines
 * it matches, and a row with LineOID 0 becomes a new line cloned from the first mapped line. The
 * transaction is saved twice: once as mapped, then with header status 900 and every line at status
 * 90.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.map.MidDataMapUtil;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LRP_PutawayFinish implements IExtService{

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// Parameters arrive by position as quant OID, operator id, warehouse center id and owner
		// id, and each is converted to Long.
		Long oid =TypeConvertor.toLong(paras.get(0));
		Long OpID  =TypeConvertor.toLong(paras.get(1));
		Long warehouseCenterId  =TypeConvertor.toLong(paras.get(2));
		Long ownerId  =TypeConvertor.toLong(paras.get(3));
		Set<Document> docs =new HashSet<Document>();

		// The submitted putaway rows are read from the caller's document before
		// context.setDocument below replaces it.
		DataTable dt =context.getDocument().get("LRP_WMTx_LTX");
		MetaDataObject dataObject1 = context.getVE().getMetaFactory().getDataObject("LRP_QuoteQuant");
		Document document1 = DocumentUtil.newDocument(dataObject1);
		DataTable quoteDt =document1.get("LRP_QuoteQuant");

		// AddQty is on-hand minus expected-out quantity, and OwnerNo comes from whichever notice
		// header table has a No equal to the quant's RefOrderNo.
		String querySql="select q.*,s.IsRecvArea,s.IsShipArea,s.IsSampleTestArea,s.IsKittingArea,m.BasicUnit,"+
				 "OnhandQty-ExpectOutQty as AddQty,OwnerNoTable.OwnerNo " +
				 " from LRP_Quant q join LRP_Location l on q.LocationId=l.oid" +
				 " join LRP_Storearea s on q.StoreareaId=s.oid" +
				 " join LRP_Material m on q.MaterialId=m.oid" +
				 " left join (select No, OwnerNo from  LRP_InboundNotice_H union select No, OwnerNo from LRP_ReturnNotice_H union select  No,OwnerNo from LRP_OutboundNotice_H union select  No,OwnerNo from LRP_BackNotice_H union select No,OwnerNo from LRP_KittingNotice_H)OwnerNoTable on q.RefOrderNo=OwnerNoTable.No" +
				 " where q.OnhandQty>0 and l.IsLocked=0 and q.OID=?";
		DataTable quantDt = context.getDBManager().execPrepareQuery(querySql, new Object[]{oid});

		// getLongTypeFields reads column metadata from the context's current document, so the new
		// quote document must be set first, and insertDetail depends on the field set it fills.
		context.setDocument(document1);
		getLongTypeFields(context);
		insertDetail(quoteDt, quantDt);

		
		// The mapping and both saves run on this derived context rather than on the caller's.
		DefaultContext	ncontext = new DefaultContext(context); //重新创建一个context
		MidDataMapUtil util = new MidDataMapUtil();
		Document tgtDoc = util.mapWithoutSave(ncontext, "RecvQuant-Tx113", document1, "");
	 
		DataTable dtDetail=tgtDoc.get("LRP_WMTx_L"); 

		Date d = new Date();

		// The header gets finish and accept times from the same instant, the operator as warehouse
		// keeper, and status 200.
		tgtDoc.get(0).setDateTime("FinishDateTime", d); 
		tgtDoc.get(0).setDateTime("AcceptTaskDateTime", d); 
		tgtDoc.get(0).setDateTime("FinishDateTime", d); 
		tgtDoc.get(0).setLong("WarehouseKeeperId", OpID); 
		tgtDoc.get(0).setInt("Status", 200);
		tgtDoc.get(0).setLong("WarehouseCenterId", warehouseCenterId); //仓库
		tgtDoc.get(0).setLong("ownerId", ownerId);
		tgtDoc.setModified();

		// This map serves only as a lookup set of submitted LineOIDs, so each key and its value
		// are the same.
		Map<Long,Long> mapall = new HashMap<Long,Long>();
		
		dt.beforeFirst();
		while (dt.next()){
			mapall.put(dt.getLong("LineOID"), dt.getLong("LineOID"));
		}
		

		// 删除不在提交行中的明细行
		dtDetail.beforeFirst();		   
		// After each delete the cursor restarts from the top, so the scan continues over the
		// remaining rows. Only rows whose SrcRefLineOID was submitted survive.
		while(dtDetail.next()){ 
			if(!mapall.containsKey(dtDetail.getLong("SrcRefLineOID"))){
				dtDetail.delete();
				dtDetail.beforeFirst();	
			}
		}

		// This count is taken before rows are appended, so the update loop below visits only
		// mapped lines and not the rows added for LineOID 0.
		int mappedRows=dtDetail.size();
		for (int j=0; j < dt.size(); j++){
			Long lineOid=dt.getLong(j, "LineOID");
			// LineOID 0 marks a submitted row with no mapped line. A new detail row is appended,
			// every column is copied from row 0, and then its quantity, status and destination are
			// overwritten.
			if(lineOid==0){
				dtDetail.afterLast();
				dtDetail.insert();
				int colCount=dtDetail.getMetaData().getColumnCount();
 				for	(int coli=0;coli<colCount;coli++){
 					dtDetail.setObject(dtDetail.size()-1, coli, dtDetail.getObject(0,coli));
 				}
				dtDetail.setNumeric(dtDetail.size()-1, "Qty", dt.getNumeric(j, "Qty"));

				String sql="select m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_Material m";
				sql += " where m.OID="+dt.getLong(j, "MaterialId");
				DataTable dtMaterial = context.getDBManager().execPrepareQuery(sql, new Object[]{});
				
				// For example, Qty 3 in the packing unit with PackingQty 12 gives BasicQty 36. In
				// any other unit, BasicQty equals Qty.
				BigDecimal trueBasicQty = dt.getNumeric(j, "Qty");
				
 
                if(TypeConvertor.toString(dtDetail.getString(dtDetail.size()-1, "MaterialUnit")).equals(TypeConvertor.toString(dtMaterial.getString(0, "PackingUnit")))){
                	trueBasicQty = trueBasicQty.multiply(dtMaterial.getNumeric(0, "PackingQty"));
                }
                
                dtDetail.setNumeric(dtDetail.size()-1,"BasicQty", trueBasicQty);	
				// New lines get status 90, while updated mapped lines get 10. All lines are set to
				// 90 after the first save.
				dtDetail.setInt(dtDetail.size()-1, "Status", 90);
				
				
				dtDetail.setString(dtDetail.size()-1, "DestBatchNo", dt.getString(j, "DestBatchNo"));
				// All three lookups go by location code. If the code is not found, the destination
				// value copied from row 0 stays in place.
				String lsql = "select oid  from LRP_Location where code = ?";
				DataTable dtLocation =	context.getDBManager().execPrepareQuery(lsql, new Object[]{dt.getString(j, "LocationCode")});
				if(dtLocation.size()>0){
					dtDetail.setLong(dtDetail.size()-1, "DestLocationId", dtLocation.getLong("oid"));	
				}
				
				String ssql = "select StoreareaId from  LRP_Location  where code = ?";
				DataTable dtStorearea =	context.getDBManager().execPrepareQuery(ssql, new Object[]{dt.getString(j, "LocationCode")});
				if(dtStorearea.size()>0){
					dtDetail.setLong(dtDetail.size()-1, "DestStoreareaId", dtStorearea.getLong("StoreareaId"));	
				}

				String stSql = "select storeroomId from  LRP_Location  where code = ?";
				DataTable dtStoreroom =	context.getDBManager().execPrepareQuery(stSql, new Object[]{dt.getString(j, "LocationCode")});
				if(dtStoreroom.size()>0){
					dtDetail.setLong(dtDetail.size()-1, "DestStoreroomId", dtStoreroom.getLong(0, "storeroomId"));
				}
				
			} 

			// Submitted rows are matched to mapped lines by SrcRefLineOID. For a LineOID 0 row,
			// this matches only surviving mapped lines whose SrcRefLineOID is also 0.
			for (int i = 0; i<mappedRows; i++){
				Long srcOID = dtDetail.getLong(i, "SrcRefLineOID");
				if(srcOID.equals(lineOid)){
					dtDetail.setNumeric(i, "Qty", dt.getNumeric(j, "Qty"));
					
					String sql="select m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_Material m";
					sql += " where m.OID="+dt.getLong(j, "MaterialId");
					DataTable dtMaterial = context.getDBManager().execPrepareQuery(sql, new Object[]{});
					
					BigDecimal trueBasicQty = dt.getNumeric(j, "Qty");
					
	                if(TypeConvertor.toString(dtDetail.getString(i, "MaterialUnit")).equals(TypeConvertor.toString(dtMaterial.getString(0, "PackingUnit")))){
	                	trueBasicQty = trueBasicQty.multiply(dtMaterial.getNumeric(0, "PackingQty"));
	                }
					
	                dtDetail.setNumeric(i,"BasicQty", trueBasicQty);
					
					dtDetail.setInt(i, "Status", 10);
					
					dtDetail.setString(i, "DestBatchNo", dt.getString(j, "DestBatchNo"));
					String lsql = "select oid  from LRP_Location where code = ?";
					DataTable dtLocation =	context.getDBManager().execPrepareQuery(lsql, new Object[]{dt.getString(j, "LocationCode")});
					if(dtLocation.size()>0){
						dtDetail.setLong(i, "DestLocationId", dtLocation.getLong("oid"));	
					}
					
					String ssql = "select StoreareaId from  LRP_Location  where code = ?";
					DataTable dtStorearea =	context.getDBManager().execPrepareQuery(ssql, new Object[]{dt.getString(j, "LocationCode")});
					if(dtStorearea.size()>0){
						dtDetail.setLong(i, "DestStoreareaId", dtStorearea.getLong("StoreareaId"));	
					}
					
					String stSql = "select storeroomId from  LRP_Location  where code = ?";
					DataTable dtStoreroom =	context.getDBManager().execPrepareQuery(stSql, new Object[]{dt.getString(j, "LocationCode")});
					if(dtStoreroom.size()>0){
						dtDetail.setLong(i, "DestStoreroomId", dtStoreroom.getLong(0, "storeroomId"));
					} 
					
				}
			}
		} 
		
		// An empty LRP_WMTx document is set only so that getLongTypeDtDetail can read the
		// LRP_WMTx_L column metadata.
		MetaDataObject dataObject2 = context.getVE().getMetaFactory().getDataObject("LRP_WMTx");
		Document document2 = DocumentUtil.newDocument(dataObject2);
		context.setDocument(document2);
		getLongTypeDtDetail(context);


		dtDetail.beforeFirst();
		// Every column listed in htWMT except oid, poid and soid is rewritten through
		// TypeConvertor.toLong, so values copied as generic objects are stored with setLong.
		while (dtDetail.next()){
			for (Iterator<String> iterator = htWMT.keySet().iterator(); iterator.hasNext();){
				String key = iterator.next();
				if(key.equalsIgnoreCase("oid")		
						||key.equalsIgnoreCase("poid")
						||key.equalsIgnoreCase("soid"))
				{
					continue;
				}
				dtDetail.setLong(key, TypeConvertor.toLong(dtDetail.getObject(key)));
			}
		}
		// docs holds only tgtDoc, so each saveTJ call below saves once.
		docs.add(tgtDoc);
		saveTJ(ncontext,docs,tgtDoc);

		// This second pass sets the header status to 900 and every detail line to 90, and the save
		// that follows stores them.
		for (Document doc : docs) {
			DataTable dh =doc.get("LRP_WMTx_H");
			dh.setInt("Status", 900);
			for (int j=0; j < dtDetail.size(); j++){
				dtDetail.setInt(j, "Status", 90);
			}
		}
		saveTJ(ncontext,docs,tgtDoc);

		return true;
	}
	/**
	 * Holds the keys of LRP_WMTx_L columns whose data type code is 1010. It is filled by
	 * getLongTypeDtDetail and read by the conversion loop in doCmd.
	 */
	Hashtable<String, String> htWMT=new Hashtable<String, String>();

	private void getLongTypeDtDetail(DefaultContext context) {

		for (MetaColumn mColumn : context.getDocument().getMetaDataObject().getTableCollection().get("LRP_WMTx_L")){
			String fieldkey = mColumn.getKey();
			if (mColumn.getDataType() == 1010){
				htWMT.put(fieldkey, fieldkey);
			}
		}

	}

	/**
	 * Holds the keys of LRP_QuoteQuant columns whose data type code is 1010. It is filled by
	 * getLongTypeFields, and insertDetail writes these fields with setLong.
	 */
	private Hashtable<String,String> table = new Hashtable<String, String>();
	private void getLongTypeFields(DefaultContext context) {
		for (MetaColumn mColumn : context.getDocument().getMetaDataObject().getTableCollection().get("LRP_QuoteQuant"))
		{
			String fieldkey = mColumn.getKey();
			if (mColumn.getDataType() == 1010)
			{
				table.put(fieldkey, fieldkey);
			}
		} 

	}

	// 将srcDt当前行的非空字段复制到insertDt的新行，Long型字段按Long写入
	private void insertDetail(DataTable insertDt ,DataTable srcDt  ){
		insertDt.afterLast();
		insertDt.insert();
		for (int i = 0; i < srcDt.getMetaData().getColumnCount(); i++) {

			String fieldkey =	srcDt.getMetaData().getColumnInfo(i).getColumnKey();
			// A null source value is skipped, so that column of the new row keeps whatever value
			// insert gave it.
			if(srcDt.getObject(fieldkey)!=null)
			{
				if(table.containsKey(fieldkey)){
					insertDt.setLong(fieldkey, srcDt.getLong(fieldkey));
				}else{
					insertDt.setObject(fieldkey, srcDt.getObject(fieldkey));
				}}

		}	
	}

	/**
	 * For each entry in savedocs, tgtDoc is saved as an LRP_WMTx document on a fresh child
	 * context, and then ncontext's DB manager commits. An empty set saves and commits nothing.
	 */
	private void 	saveTJ(DefaultContext ncontext,Set<Document> savedocs,Document tgtDoc) throws Throwable
	{

		if (savedocs.size()>0){
			for (Document doc : savedocs) {
				DefaultContext	cContext = new DefaultContext(ncontext); //重新创建一个context
				SaveData  sa = new  SaveData("LRP_WMTx",null,tgtDoc);
				ncontext.setDataObject(cContext.getVE().getMetaFactory().getDataObject("LRP_WMTx"));
				sa.save(cContext);
				ncontext.getDBManager().commit();	
			}
		}
	}
}
