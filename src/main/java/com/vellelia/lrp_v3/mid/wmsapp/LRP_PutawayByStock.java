/*
 * Builds putaway lines from one stock quant and appends them to the caller's first table, which is
 * returned. The quant is read together with its location, storage area, material and owner data,
 * and only when it has on-hand stock and its location is not locked. That row is copied into a new
 * in-memory LRP_QuoteQuant document. The document is then mapped to a transaction without saving,
 * and each mapped detail row becomes a new row in the caller's table.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.map.MidDataMapUtil;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class LRP_PutawayByStock implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {
		
		Long oid =  TypeConvertor.toLong(params.get(0));
		// Taken before the context's document is replaced below, so dtt still refers to the
		// caller's table.
		DataTable dtt  = context.getDocument().get(0);
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject("LRP_QuoteQuant");
		Document document = DocumentUtil.newDocument(dataObject);
		DataTable dt =document.get("LRP_QuoteQuant");
		
		// AddQty is on-hand minus expected-out qty; OwnerNo is looked up by the quant's RefOrderNo
		// across five notice header tables and stays null when none matches.
		String sql = "select q.*,s.IsRecvArea,s.IsShipArea,s.IsSampleTestArea,s.IsKittingArea,m.BasicUnit,OnhandQty-ExpectOutQty as AddQty,OwnerNoTable.OwnerNo "
				+	" from LRP_Quant q join LRP_Location l on q.LocationId=l.oid join LRP_Storearea s on q.StoreareaId=s.oid join LRP_Material m on q.MaterialId=m.oid"
				+	" left join (select No, OwnerNo from  LRP_InboundNotice_H union select No, OwnerNo from LRP_ReturnNotice_H"
				+	" union select  No,OwnerNo from LRP_OutboundNotice_H union select  No,OwnerNo from LRP_BackNotice_H"
				+	" union select No,OwnerNo from LRP_KittingNotice_H)OwnerNoTable on q.RefOrderNo=OwnerNoTable.No"
				+	" where q.OnhandQty>0 and l.IsLocked=0 and q.OID=?";
		
		DataTable dT2=context.getDBManager().execPrepareQuery(sql, new Object[] {oid});
		
		// The new document must be set first, because getLongTypeFields reads column metadata from
		// the context's document.
		context.setDocument(document);		
		getLongTypeFields(context);
		insertDetail(dt,dT2);
		
		//仅转换单据，不保存
		DefaultContext ncontext = new DefaultContext(context);
		MidDataMapUtil util = new MidDataMapUtil();
		Document tgtDoc =  util.mapWithoutSave(ncontext, "RecvQuant-Tx113", document, "");
		
		DataTable dtDetail = tgtDoc.get("LRP_WMTx_L");
		for (int i = 0; i < dtDetail.size(); i++) {
			// Each mapped detail line gives one new row in the caller's table, with LineOid taken
			// from SrcRefLineOID.
			dtt.beforeFirst();
			dtt.insert();
			dtt.setLong("MaterialId",dtDetail.getLong(i,"MaterialId"));
			dtt.setString("DestBatchNo",dtDetail.getString(i,"DestBatchNo"));			
			dtt.setNumeric("Qty",dtDetail.getNumeric(i,"Qty"));		
			dtt.setString("MaterialUnit",dtDetail.getString(i,"MaterialUnit"));	
			dtt.setLong("LineOid",dtDetail.getLong(i,"SrcRefLineOID"));			
		}
		
		return dtt;
	}
	
	// 记录 LRP_QuoteQuant 中数据类型为 1010 (Long) 的字段
	private void getLongTypeFields(DefaultContext context) {
		String fieldkey;//字段标识
		MetaColumn mColumn;
		// Collects keys of LRP_QuoteQuant columns whose data type is 1010; entries accumulate in
		// the instance field across calls, and a repeated key just overwrites itself.
		for(Iterator<MetaColumn> ite = context.getDocument().getMetaDataObject().getTableCollection().get("LRP_QuoteQuant").iterator(); ite.hasNext();)
        {
            mColumn = ite.next();
            fieldkey = mColumn.getKey();
            if(mColumn.getDataType() == 1010)
                table.put(fieldkey, fieldkey);
        }
    }
    /**
     * Appends one row to dt and copies each non-null column of dt2's current row by matching key,
     * using setLong for keys found in table; null columns keep the new row's defaults.
     */
    private void insertDetail(DataTable dt, DataTable dt2)
    {
		dt.afterLast();
		dt.insert();
        String fieldkey;
        for(int i = 0; i < dt2.getMetaData().getColumnCount(); i++)
        {
            fieldkey = dt2.getMetaData().getColumnInfo(i).getColumnKey();
            if(dt2.getObject(fieldkey) != null)
                if(table.containsKey(fieldkey))
                    dt.setLong(fieldkey, dt2.getLong(fieldkey));
                else
                    dt.setObject(fieldkey, dt2.getObject(fieldkey));
        }
   }
	/**
	 * Column keys written as Long, with each key equal to its value; filled by getLongTypeFields
	 * and read by insertDetail.
	 */
	private Hashtable<String, String> table = new Hashtable<>();
}
