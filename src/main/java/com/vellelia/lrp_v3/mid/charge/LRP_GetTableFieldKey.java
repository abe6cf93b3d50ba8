/*
 * Lists the columns with data type code 1005 from one table of a data object, chosen by position,
 * as "tableKey.columnKey,tableCaption.columnCaption;" entries. The arguments are the data object
 * key, a kind name and the table index, in that order.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.util.ArrayList;

public class LRP_GetTableFieldKey implements IExtService {
	//dataObjectKey, 类型，index
	@Override
	public Object doCmd(DefaultContext ctx, ArrayList<Object> args)
			throws Throwable {
		String dataObjectKey=TypeConvertor.toString(args.get(0));
		String type =TypeConvertor.toString(args.get(1));
		int index=TypeConvertor.toInteger(args.get(2));
		
		// Only the spelling "Numberic", in any case, is accepted; every other kind returns null.
		if(type.equalsIgnoreCase("Numberic"))
		{
			return getField(ctx,dataObjectKey,index);
		}
		return null;
	}
	private Object  getField(DefaultContext ctx,String dataObjectKey,Integer index)throws Throwable
	{ 
		StringBuffer sNumberic = new StringBuffer();
		IMetaFactory mata=ctx.getVE().getMetaFactory();
		MetaDataObject dataObject = mata.getDataObject(dataObjectKey);
		
			// The index is a position in the table collection, so 0 selects the first table.
			MetaTable table=dataObject.getTableCollection().get(index);
			String key = table.getKey();
			String caption = table.getCaption();
			for (MetaColumn mc : table) 
			{
					if(mc.getDataType()==1005)
					{					
						String longFieldKey = mc.getKey();
						String LongFieldCaption = mc.getCaption();
						String value=key+"."+longFieldKey+","+caption+"."+LongFieldCaption+ ";";
						sNumberic.append(value);
					}
			}
		return sNumberic.toString();
		
	}
	
}
