/*
 * Generates a run of barcodes, each made of today's date as yyMMdd followed by a sequence number.
 * It returns them in a one-column table after checking that none is already in stock with a
 * positive on-hand quantity.
 */
package com.vellelia.lrp_v3.mid.packing;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LRP_GetPackingBatchSerials implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Integer start = TypeConvertor.toInteger(paras.get(0));
		Integer count = TypeConvertor.toInteger(paras.get(1));
		// The 0=1 condition returns no rows, giving an empty table that has the MaterialBarCode
		// column to fill.
		String sql ="select MaterialBarCode from LRP_PackingMaterialQuant where 0=1";
		DataTable dt = context.getDBManager().execPrepareQuery(sql);
		SimpleDateFormat format =   new SimpleDateFormat("yyMMdd" );       
		Date d = new Date();
		String dString = format.format(d);
		String IDs="";
		// Numbers are left-padded to at least four digits: start 7 with count 2 gives codes ending
		// 0007 and 0008, while 12345 stays five digits.
		for(int i=start;i<start+count;i++){
			String ID=TypeConvertor.toString(i);
			while(ID.length()<4){
				ID="0"+ID;
			}
			ID=dString+ID;
			IDs+="'";
			IDs+=ID;
			IDs+="'";
			if(i<start+count-1){
				IDs+=",";
			}
			int index = dt.insert();
			dt.setString(index, "MaterialBarCode", ID);
			
			System.out.println(ID);
		}
		// A count of zero or less builds no codes, so the empty table is returned without checking
		// stock.
		if(IDs.isEmpty()){
			return dt;
		}
		sql ="select MaterialBarCode from LRP_PackingMaterialQuant where OnhandQty > 0 and MaterialBarCode in ("
				+IDs+")";
		DataTable exdt= context.getDBManager().execPrepareQuery(sql);
		// Only the first code already in stock is named in the error.
		if(exdt.size()>0){
			String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0068","生成的序列号");
			String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0069","已经存在于库存中，请检查物料条码的起始和数量");
			throw new CustomUserException(1,errormsg1+exdt.getString(0, "MaterialBarCode")+errormsg2);
		}
		System.out.println(dt.size());
		return dt;
	}
	
}
