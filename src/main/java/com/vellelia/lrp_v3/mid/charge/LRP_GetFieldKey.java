/*
 * Describes the columns of one data object as a string of
 * "tableKey.columnKey,tableCaption.columnCaption;" entries, filtered by a requested kind. doCmd
 * takes the data object key and a kind name from args, then dispatches on the kind, ignoring case,
 * to one helper per kind. Four helpers keep columns whose data type code matches a fixed value.
 * The head helper keeps every column of the first table. Each helper looks up the data object in
 * the context's metadata factory and concatenates entries in column order.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.util.ArrayList;

public class LRP_GetFieldKey implements IExtService {

	@Override
	public Object doCmd(DefaultContext ctx, ArrayList<Object> args)
			throws Throwable {
		String dataObjectKey = (String) args.get(0);
		String type = (String) args.get(1);
		
		// A null or empty key yields null before the type is read. A null type with a non-empty
		// key throws NullPointerException at the first comparison.
		if (dataObjectKey == null || dataObjectKey.equals(""))
			return null;

		if (type.equalsIgnoreCase("Long")) {
			return getLongField(ctx,dataObjectKey);
		} else if (type.equalsIgnoreCase("String")) {
			return getStringField(ctx,dataObjectKey);
		} else if (type.equalsIgnoreCase("Datetime")) {
			return getDatetimeField(ctx,dataObjectKey);
		} else if (type.equalsIgnoreCase("Numeric")) {
			return getNumericField(ctx,dataObjectKey);
		} else if (type.equalsIgnoreCase("Head")) {
			return getHeadField(ctx,dataObjectKey);
		}
		// Any other kind name yields Boolean true rather than a string, so callers must not assume
		// a string result.
		return true;
	}
	/**
	 * Keeps columns with data type code 1010, and only from the first table, because the loop
	 * breaks after one pass. For table key H captioned Head and column C captioned Code, the entry
	 * is "H.C,Head.Code;". A table with no matching column gives an empty string.
	 */
	private Object getLongField(DefaultContext ctx,String dataObjectKey) throws Throwable
	{ 
		StringBuffer sLong = new StringBuffer();
		IMetaFactory mata=ctx.getVE().getMetaFactory();
		MetaDataObject dataObject = mata.getDataObject(dataObjectKey);
		int tableSize = dataObject.getTableCollection().size();
		for(int j=0;j<tableSize;j++)
		{
			String key = dataObject.getTableCollection().get(j).getKey();
			String caption = dataObject.getTableCollection().get(j).getCaption();
			for (MetaColumn mc : dataObject.getTableCollection().get(j)) {
					if(mc.getDataType()==1010)
					{					
						String longFieldKey = mc.getKey();
						String longFieldCaption = mc.getCaption();
						String value=key+"."+longFieldKey+","+caption+"."+longFieldCaption+ ";";
						sLong.append(value);
					}
				}	
			break;
			}
		return sLong.toString();			
	}
	/**
	 * Same scan as getLongField with data type code 1002, again reading only the first table.
	 */
	private Object  getStringField(DefaultContext ctx,String dataObjectKey)throws Throwable
	{
		StringBuffer sString = new StringBuffer();
		IMetaFactory mata=ctx.getVE().getMetaFactory();
		MetaDataObject dataObject = mata.getDataObject(dataObjectKey);
		int tableSize = dataObject.getTableCollection().size();
		for(int j=0;j<tableSize;j++)
		{
			String key = dataObject.getTableCollection().get(j).getKey();
			String caption = dataObject.getTableCollection().get(j).getCaption();
			for (MetaColumn mc : dataObject.getTableCollection().get(j)) {
					if(mc.getDataType()==1002)
					{
						String stringFieldKey = mc.getKey();						
						String stringFieldCaption = mc.getCaption();
						String value=key+"."+stringFieldKey+","+caption+"."+stringFieldCaption+ ";";
						sString.append(value);
					}
				}	
			break;
			}
		return sString.toString();
	
	}
	/**
	 * Same scan with data type code 1004, also stopping after the first table.
	 */
	private Object  getDatetimeField(DefaultContext ctx,String dataObjectKey)throws Throwable
	{ 
		StringBuffer sDatetime = new StringBuffer();
		IMetaFactory mata=ctx.getVE().getMetaFactory();
		MetaDataObject dataObject = mata.getDataObject(dataObjectKey);
		int tableSize = dataObject.getTableCollection().size();
		for(int j=0;j<tableSize;j++)
		{
			String key = dataObject.getTableCollection().get(j).getKey();
			String caption = dataObject.getTableCollection().get(j).getCaption();
			for (MetaColumn mc : dataObject.getTableCollection().get(j)) {
					if(mc.getDataType()==1004)
					{					
						String longFieldKey = mc.getKey();
						String longFieldCaption = mc.getCaption();
						String value=key+"."+longFieldKey+","+caption+"."+longFieldCaption+ ";";
						sDatetime.append(value);
					}
				}	
			break;
			}
		return sDatetime.toString();		
	}
	/**
	 * Uses data type code 1005. There is no break here, so matching columns from every table are
	 * listed, table by table.
	 */
	private Object  getNumericField(DefaultContext ctx,String dataObjectKey)throws Throwable
	{ 
		StringBuffer sNumeric = new StringBuffer();
		IMetaFactory mata=ctx.getVE().getMetaFactory();
		MetaDataObject dataObject = mata.getDataObject(dataObjectKey);
		int tableSize = dataObject.getTableCollection().size();
		for(int j=0;j<tableSize;j++)
		{
			String key = dataObject.getTableCollection().get(j).getKey();
			String caption = dataObject.getTableCollection().get(j).getCaption();
			for (MetaColumn mc : dataObject.getTableCollection().get(j)) {
					if(mc.getDataType()==1005)
					{					
						String longFieldKey = mc.getKey();
						String longFieldCaption = mc.getCaption();
						String value=key+"."+longFieldKey+","+caption+"."+longFieldCaption+ ";";
						sNumeric.append(value);
					}
				}	
			}
		return sNumeric.toString();
		
	}
	/**
	 * Lists every column of the first table regardless of data type, using the same entry format.
	 */
	private Object  getHeadField(DefaultContext ctx,String dataObjectKey) throws Throwable
	{
		StringBuffer sHead = new StringBuffer();
		IMetaFactory mata=ctx.getVE().getMetaFactory();
		MetaDataObject dataObject = mata.getDataObject(dataObjectKey);
		
		String key = dataObject.getTableCollection().get(0).getKey();
		String caption = dataObject.getTableCollection().get(0).getCaption();
		for (MetaColumn mc : dataObject.getTableCollection().get(0)) {
			String headFieldKey = mc.getKey();
			String headFieldCaption = mc.getCaption();
			String value=key+"."+headFieldKey+","+caption+"."+headFieldCaption+ ";";
			sHead.append(value);
			}
		return sHead.toString();
	}
	
		
	
}
