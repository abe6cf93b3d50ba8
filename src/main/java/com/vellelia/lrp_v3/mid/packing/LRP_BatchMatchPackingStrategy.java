/*
 * Assigns a packing strategy to each material type detail row of the current document and totals
 * the packing materials those strategies need. For each row it picks a confirmed match header by
 * material type. It then scans that header's lines for the first whose four temperature ranges
 * contain the row's send and destination temperatures, and writes that strategy id back to the
 * row. Finally it adds the strategy's material quantities, scaled by the row's PackingQty, into
 * the sum table. A row without a header or a fitting line aborts the command with a localized
 * error naming its 1-based row number.
 */
package com.vellelia.lrp_v3.mid.packing;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.util.ArrayList;

public class LRP_BatchMatchPackingStrategy implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Document doc = context.getDocument();
		DataTable dt = doc.get("LRP_PackingMaterialType_H");
		DataTable dtDetail = doc.get("LRP_PMT_L");
		DataTable dtSum = doc.get("LRP_PMT_Sum_L");
		DataTable dtOT = doc.get("LRP_PMT_OT_L");
		while(dtSum.size()>0)	dtSum.delete(0);
		while(dtOT.size()>0) dtOT.delete(0);
		// The sum and OT tables were just emptied, so totals are rebuilt from scratch on each
		// call, and OT gets no rows here.
		for(int j=0;j<dtDetail.size();j++){
			BigDecimal SendMinTemp = TypeConvertor.toBigDecimal(dtDetail.getObject(j, "SendMinTemp"));
			BigDecimal SendMaxTemp = TypeConvertor.toBigDecimal(dtDetail.getObject(j, "SendMaxTemp"));
			BigDecimal DestMinTemp = TypeConvertor.toBigDecimal(dtDetail.getObject(j, "DestMinTemp"));
			BigDecimal DestMaxTemp = TypeConvertor.toBigDecimal(dtDetail.getObject(j, "DestMaxTemp"));
			Long MaterialTypeID = TypeConvertor.toLong(dtDetail.getLong(j, "MaterialTypeID"));
			BigDecimal PackingQty = TypeConvertor.toBigDecimal(dtDetail.getLong(j, "PackingQty"));
			System.out.println( SendMinTemp+"   "+SendMaxTemp+"   "+DestMinTemp+"   "+DestMaxTemp+"   "+MaterialTypeID);
			// Candidate headers have a Status of at least 200, and with none at all the command
			// fails before any row is matched.
			String sql ="select OID,MaterialTypeID from LRP_PackingStrategyMatch_H where Status>=200";
			dt = context.getDBManager().execPrepareQuery(sql);
			if(dt.size()==0){
				String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0063","当前数据库中没有已确认状态的包装方案匹配单，请先创建该单据");
				throw new CustomUserException(1,errormsg);
			}
			Long Emptyoid=0L;
			Long oid=0L;
			
			
			// A header whose MaterialTypeID equals the row's is preferred, and one with a
			// MaterialTypeID of zero or below is the fallback for any type. If several headers
			// qualify the same way, the last one returned is kept.
			for(int i=0;i<dt.size();i++){
				Long exMaterialTypeID = TypeConvertor.toLong(dt.getObject(i, "MaterialTypeID"));
				if(exMaterialTypeID<=0) Emptyoid = TypeConvertor.toLong(dt.getObject(i, "OID"));
				else if(exMaterialTypeID.equals(MaterialTypeID)) oid = TypeConvertor.toLong(dt.getObject(i, "OID"));
			}
			if(oid==0) oid=Emptyoid;
			if(oid==0){
				String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0064","对第");
				String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0065","条物料类型明细，未能找到匹配指定物料类型的包装方案匹配单，请检查包装方案是否正确");
				throw new CustomUserException(1,errormsg1+(j+1)+errormsg2);
			}
			
			sql ="select * from LRP_PackingStrategyMatch_L where SOID=?";
			dt = context.getDBManager().execPrepareQuery(sql, oid);
			
			
			// -1 marks that no strategy was found yet, and a bound of -100 or lower counts as
			// absent on that side.
			Long PackingStrategyID=-1L;
			BigDecimal None = TypeConvertor.toBigDecimal(-100);
			for(int i=0;i<dt.size();i++){
				
				BigDecimal Max = TypeConvertor.toBigDecimal(dt.getObject(i, "SrcMinTempUpper"));
				BigDecimal Min = TypeConvertor.toBigDecimal(dt.getObject(i, "SrcMinTempLower"));
				BigDecimal CurTemp = SendMinTemp;
				// Each of the four checks accepts a temperature when lower <= temp < upper,
				// skipping absent bounds. For example, lower 2 with upper 8 accepts 2 and 7.5 but
				// rejects 8, and lower -100 with upper 8 accepts anything below 8.
				if((Min.compareTo(None)<=0 || Min.compareTo(CurTemp)<=0) && (Max.compareTo(None)<=0 || Max.compareTo(CurTemp)>0)){
					System.out.println( Max+"   "+Min+"   "+CurTemp+"   "+Min.compareTo(CurTemp)+"   "+Max.compareTo(CurTemp));
				}else{
					continue;
				}
				
				 Max = TypeConvertor.toBigDecimal(dt.getObject(i, "SrcMaxTempUpper"));
				Min = TypeConvertor.toBigDecimal(dt.getObject(i, "SrcMaxTempLower"));
				CurTemp = SendMaxTemp;
				if((Min.compareTo(None)<=0 || Min.compareTo(CurTemp)<=0) && (Max.compareTo(None)<=0 || Max.compareTo(CurTemp)>0)){
					System.out.println( Max+"   "+Min+"   "+CurTemp+"   "+Min.compareTo(CurTemp)+"   "+Max.compareTo(CurTemp));
				}else{
					continue;
				}
				
				
				Max = TypeConvertor.toBigDecimal(dt.getObject(i, "DestMinTempUpper"));
				Min = TypeConvertor.toBigDecimal(dt.getObject(i, "DestMinTempLower"));
				CurTemp = DestMinTemp;
				if((Min.compareTo(None)<=0 || Min.compareTo(CurTemp)<=0) && (Max.compareTo(None)<=0 || Max.compareTo(CurTemp)>0)){
					System.out.println( Max+"   "+Min+"   "+CurTemp+"   "+Min.compareTo(CurTemp)+"   "+Max.compareTo(CurTemp));
				}else{
					continue;
				}
				
				
				Max = TypeConvertor.toBigDecimal(dt.getObject(i, "DestMaxTempUpper"));
				Min = TypeConvertor.toBigDecimal(dt.getObject(i, "DestMaxTempLower"));
				CurTemp = DestMaxTemp;
				if((Min.compareTo(None)<=0 || Min.compareTo(CurTemp)<=0) && (Max.compareTo(None)<=0 || Max.compareTo(CurTemp)>0)){
					System.out.println( Max+"   "+Min+"   "+CurTemp+"   "+Min.compareTo(CurTemp)+"   "+Max.compareTo(CurTemp));
					// Only a line passing all four checks gets here, so the first such line in
					// query order is chosen.
					PackingStrategyID = TypeConvertor.toLong(dt.getObject(i, "PackingStrategyID"));
					break;
				}else{
					continue;
				}
				
			}
			if(PackingStrategyID<0){
				String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0066","对第");
				String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0067","条物料类型明细，未能找到匹配当前输入的始发目的地温度的包装方案，请检查包装方案是否正确");
				throw new CustomUserException(1,errormsg1+(j+1)+errormsg2);
			}
			dtDetail.setLong(j, "PackingStrategyId", PackingStrategyID);
			 // Strategy lines come by PackingOrder descending, which decides the order in which
			 // new materials appear in the sum table.
			 sql="select pl.PackingMaterialID,pl.Qty from LRP_PackingStrategy_L pl where pl.SOID=? order by pl.PackingOrder desc";
			 dt = context.getDBManager().execPrepareQuery(sql, PackingStrategyID);
			 for(int i=0;i<dt.size();i++){
				 Long PackingMaterialID = TypeConvertor.toLong(dt.getObject(i, "PackingMaterialID"));
				 BigDecimal   Qty = TypeConvertor.toBigDecimal(dt.getObject(i, "Qty"));
				 boolean b=false;
				 //按包装物料累加数量
					for(int k=0;k<dtSum.size();k++){
						Long mID=TypeConvertor.toLong(dtSum.getObject(k, "MaterialId"));
						BigDecimal  SumQty=TypeConvertor.toBigDecimal(dtSum.getObject(k, "Qty"));
						if(mID.equals(PackingMaterialID)){
							// Totals are per material across all detail rows. A strategy line with
							// Qty 2 on a row with PackingQty 3 adds 6, and a later row using the
							// same material adds to that total instead of inserting a new row.
							dtSum.setNumeric(k, "Qty", SumQty.add(Qty.multiply(PackingQty)));
							b=true;
							break;
						}
					}
					if(!b){
						// A material seen for the first time gets a new sum row whose OutboundQty
						// starts at zero.
						int index = dtSum.insert();
						dtSum.setLong(index, "MaterialId", PackingMaterialID);
						dtSum.setNumeric(index, "Qty", Qty.multiply(PackingQty));
						dtSum.setNumeric(index, "OutboundQty", BigDecimal.ZERO);
					}
			 }
		}
		// Returns the same document whose detail and sum tables were edited in place.
		return doc;
	}
	
}
