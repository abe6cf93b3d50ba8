/*
 * Finds the packing strategy for one material type and one set of send and destination
 * temperatures, and returns its id. It uses the same header choice and range checks as the batch
 * matcher. It throws plain exceptions, returns -1 when no line fits, and writes to no document.
 */
package com.vellelia.lrp_v3.mid.packing;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;

public class LRP_GetPackingStrategy implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// 获取参数
		BigDecimal SendMinTemp = TypeConvertor.toBigDecimal(paras.get(0));
		// Parameters are read by position: send min, send max, destination min, destination max,
		// then material type id.
		BigDecimal SendMaxTemp = TypeConvertor.toBigDecimal(paras.get(1));
		BigDecimal DestMinTemp = TypeConvertor.toBigDecimal(paras.get(2));
		BigDecimal DestMaxTemp = TypeConvertor.toBigDecimal(paras.get(3));
		Long MaterialTypeID = TypeConvertor.toLong(paras.get(4));
		System.out.println( SendMinTemp+"   "+SendMaxTemp+"   "+DestMinTemp+"   "+DestMaxTemp+"   "+MaterialTypeID);
		String sql ="select OID,MaterialTypeID from LRP_PackingStrategyMatch_H where Status>=200";
		DataTable dt = context.getDBManager().execPrepareQuery(sql);
		// Having no header with Status 200 or above is an exception, unlike a missing strategy,
		// which yields -1.
		if(dt.size()==0){
			throw new Exception("当前数据库中没有已确认状态的包装方案匹配单，请先创建该单据");
		}
		Long Emptyoid=0L;
		Long oid=0L;
		// An exact material type match beats a header whose MaterialTypeID is zero or below, and
		// among equals the last row returned is kept.
		for(int i=0;i<dt.size();i++){
			Long exMaterialTypeID = TypeConvertor.toLong(dt.getObject(i, "MaterialTypeID"));
			if(exMaterialTypeID<=0) Emptyoid = TypeConvertor.toLong(dt.getObject(i, "OID"));
			else if(exMaterialTypeID.equals(MaterialTypeID)) oid = TypeConvertor.toLong(dt.getObject(i, "OID"));
		}
		if(oid==0) oid=Emptyoid;
		if(oid==0){
			throw new Exception("未能找到匹配指定物料类型的包装方案匹配单，请检查包装方案是否正确");
		}
		
		sql ="select * from LRP_PackingStrategyMatch_L where SOID=?";
		dt = context.getDBManager().execPrepareQuery(sql, oid);
		
		
		Long PackingStrategyID=-1L;
		// A bound at or below -100 counts as unset. Each check below accepts lower <= temp <
		// upper, so with lower 0 and upper 10 a temperature of 10 rejects the line.
		BigDecimal None = TypeConvertor.toBigDecimal(-100);
		for(int i=0;i<dt.size();i++){
			
			BigDecimal Max = TypeConvertor.toBigDecimal(dt.getObject(i, "SrcMinTempUpper"));
			BigDecimal Min = TypeConvertor.toBigDecimal(dt.getObject(i, "SrcMinTempLower"));
			BigDecimal CurTemp = SendMinTemp;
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
				// The first line passing all four ranges supplies the id.
				PackingStrategyID = TypeConvertor.toLong(dt.getObject(i, "PackingStrategyID"));
				break;
			}else{
				continue;
			}
			
		}
		// -1 here means no line fitted all four ranges, and callers have to check for it.
		return PackingStrategyID;
	}

}
