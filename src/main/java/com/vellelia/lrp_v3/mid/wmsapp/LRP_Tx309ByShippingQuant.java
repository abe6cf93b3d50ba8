/*
 * Builds the 309 transaction detail lines for one stock quant. The quant row, enriched with
 * storage area flags, the material's basic unit, the free quantity and an owner number, is copied
 * into a fresh LRP_QuoteQuant document. That document is mapped through ShippingQuant-Tx309
 * without saving, and the mapped LRP_WMTx_L table is returned. The document must be set on the
 * context before getLongTypeFields reads its metadata, and that method must fill the shared table
 * before insertDetail uses it.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.map.MidDataMapUtil;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 按库存量生成[309]事务的明细
 * 
 */
public class LRP_Tx309ByShippingQuant implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params)
			throws Throwable {

		Long OID = TypeConvertor.toLong(params.get(0));
		
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject("LRP_QuoteQuant");
		Document document = DocumentUtil.newDocument(dataObject);
		
		DataTable dT =document.get("LRP_QuoteQuant");
		
		String sql="select q.*,s.IsRecvArea,s.IsShipArea,s.IsSampleTestArea,s.IsKittingArea,m.BasicUnit,";
		// AddQty is the quantity not yet reserved for outbound; for example, OnhandQty 10 with
		// ExpectOutQty 4 gives 6.
		sql+="OnhandQty-ExpectOutQty as AddQty,OwnerNoTable.OwnerNo ";
		sql+=" from LRP_Quant q";
		sql+=" join LRP_Location l on q.LocationId=l.oid";
		sql+=" join LRP_Storearea s on q.StoreareaId=s.oid";
		sql+=" join LRP_Material m on q.MaterialId=m.oid";
		// The owner number comes from whichever notice header carries the quant's RefOrderNo; the
		// left join keeps quants that have no matching notice, with OwnerNo null.
		sql+=" left join (select No, OwnerNo from  LRP_InboundNotice_H union select No, OwnerNo from LRP_ReturnNotice_H union select  No,OwnerNo from LRP_OutboundNotice_H union select  No,OwnerNo from LRP_BackNotice_H union select No,OwnerNo from LRP_KittingNotice_H)OwnerNoTable on q.RefOrderNo=OwnerNoTable.No";
		// Quants with no on-hand stock, or on a locked location, produce no row.
		sql+=" where q.OnhandQty>0 and l.IsLocked=0 and q.OID=?";
			
		DataTable dT2 =context.getDBManager().execPrepareQuery(sql,new Object[]{OID});
		
		context.setDocument(document);
		
		getLongTypeFields(context);
		
		insertDetail(dT,dT2);
		
		DefaultContext ncontext = new DefaultContext(context);
		MidDataMapUtil Util = new MidDataMapUtil();
		Document tgtDoc=Util.mapWithoutSave(ncontext, "ShippingQuant-Tx309", document, "");
		DataTable dtDetail =tgtDoc.get("LRP_WMTx_L");
		
		return dtDetail;
	}
	
	/**
	 * Keys of the LRP_QuoteQuant columns whose data type is 1010; insertDetail writes these
	 * through setLong.
	 */
	private Hashtable<String,String> table = new Hashtable<String,String>();
	
	private void getLongTypeFields(DefaultContext context){
		
		MetaTable mt = context.getDocument().getMetaDataObject().getTableCollection().get("LRP_QuoteQuant");

		for (MetaColumn mColumn : mt) {
			String fieldkey = mColumn.getKey();
			int columnDType = mColumn.getDataType();
			if(columnDType == 1010){
				table.put(fieldkey, fieldkey);
			}
		
		}
	}
	
	private void insertDetail(DataTable insertDt,DataTable srcDt) {
		
		insertDt.afterLast();
		insertDt.insert();
		
		for(int i=0; i< srcDt.getMetaData().getColumnCount();i++){
			String fieldkey = srcDt.getMetaData().getColumnInfo(i).getColumnKey();
			// Null source values are skipped, so those target columns keep their new-row defaults.
			if(srcDt.getObject(fieldkey)==null) continue;
			
			insertDt.setObject(srcDt.getMetaData().getColumnInfo(i).getColumnKey(), srcDt.getObject(srcDt.getMetaData().getColumnInfo(i).getColumnKey()));
			
			if((table.containsKey(fieldkey))){
				insertDt.setLong(fieldkey, srcDt.getLong(fieldkey));
			}else{
				insertDt.setObject(fieldkey, srcDt.getObject(fieldkey));
			}
		}
	}
	
}
