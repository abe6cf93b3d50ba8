/*
 * Selects distinct quant rows with positive OnhandQty for one owner and warehouse centre, keeping
 * only materials that appear on at least one transaction line whose header TxDateTime falls in a
 * time window. doCmd passes the positional parameter list straight to BuildCountDetail.
 * BuildCountDetail fills in open-ended dates, appends one equality filter per chosen level to a
 * fixed base query, and runs it as a prepared statement with the values bound in placeholder
 * order.
 */
package com.vellelia.lrp_v3.mid.wms;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LRP_BuildCountDetail implements IExtService 
{

	public Object doCmd(DefaultContext context, ArrayList<Object> paras)
			throws Throwable {
		return this.BuildCountDetail(context,paras);
	}
	
	/**
	 * Expects eight parameters in fixed order: owner, storeroom, store area, location, material,
	 * begin time, end time, warehouse centre. An id of zero means no filter at that level. Every
	 * id that is compared with zero must be non-null, because compareTo is called on it.
	 */
	private DataTable BuildCountDetail(DefaultContext context, ArrayList<Object> paras) throws Throwable
	{
		Long ownerId = TypeConvertor.toLong(paras.get(0));
		Long storeroomId = TypeConvertor.toLong(paras.get(1));
		Long storeareaId = TypeConvertor.toLong(paras.get(2));
		Long locationId = TypeConvertor.toLong(paras.get(3));
		Long materialId = TypeConvertor.toLong(paras.get(4));
		Date beginTime = TypeConvertor.toDate(paras.get(5));
		Date endTime = TypeConvertor.toDate(paras.get(6));
		Long warehouseCenterId = TypeConvertor.toLong(paras.get(7));
		// The pattern only serves to parse the two default bounds below, so its layout just has to
		// match those literals.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd HH:mm:ss");
		// A missing begin or end time widens the window to 1900-01-01 through 3000-01-01, so the
		// BETWEEN clause always gets two bound values.
		if(beginTime == null)
		{
			Date defaultBegin = sf.parse("1900年01月01 00:00:00");
			beginTime = TypeConvertor.toDate(defaultBegin);
		}
		if(endTime == null)
		{
			Date defaultEnd = sf.parse("3000年01月01 00:00:00");
			endTime = TypeConvertor.toDate(defaultEnd);
		}
		// The inner join keeps each quant whose material has a transaction line in the window, and
		// DISTINCT collapses the repeats when a material has several such lines. The four base
		// placeholders bind begin, end, owner and warehouse centre in that order.
		String sql = "select distinct Q.MaterialId,Q.BatchNo,Q.ManufDate,Q.ExpireDate,"
				+ "Q.ProjectId,Q.RecvDate,Q.StrUserDef1,Q.StrUserDef2,Q.StrUserDef3,Q.StrUserDef4,"
				+ "Q.StrUserDef5,Q.DictUserDef1,Q.DictUserDef2,Q.DictUserDef3,Q.DictUserDef4,"
				+ "Q.DictUserDef5,Q.DateUserDef1,Q.DateUserDef2,Q.NumUserDef1,Q.NumUserDef2,"
				+ "Q.NumUserDef3,Q.MaterialStatusId,Q.OnhandQty,Q.StoreroomId,Q.StoreareaId,"
				+ "Q.LocationId from LRP_Quant Q  join "
				+ "(select l.MaterialId from LRP_WMTx_L l join LRP_WMTx_H h on h.oid=l.soid where h.TxDateTime between ? and ?)Mat "
				+ "on Q.MaterialId = Mat.MaterialId where 1=1"
				+ " and Q.OwnerId=? and Q.WarehouseCenterId=? and Q.OnhandQty>0";
		DataTable dtResult = null;
		// Filters are nested: store area is only looked at when a storeroom is given, and location
		// only when a store area is given. For example, storeroom 0 with location 7 filters by
		// owner and warehouse centre alone. Material is an independent filter at every level.
		if(storeroomId.compareTo(new Long(0)) == 0)
		{
			if(materialId.compareTo(new Long(0)) == 0)
				dtResult = context.getDBManager().execPrepareQuery(sql,new Object[]{beginTime,endTime,ownerId,warehouseCenterId});
			else{
				// Each appended clause adds placeholders at the end, so the argument array must
				// list its extra values in the same order as the clauses.
				sql += " and Q.MaterialId=?";
				dtResult = context.getDBManager().execPrepareQuery(sql,new Object[]{beginTime,endTime,ownerId,warehouseCenterId,materialId});
			}
		}
		else
		{
			if(storeareaId.compareTo(new Long(0)) == 0)
			{
				if(materialId.compareTo(new Long(0)) == 0)
				{
					sql += " and Q.StoreroomId=?";
					dtResult = context.getDBManager().execPrepareQuery(sql,new Object[]{beginTime,endTime,ownerId,warehouseCenterId,storeroomId});
				}
				else{
					sql += " and Q.StoreroomId=? and Q.MaterialId=?";
					dtResult = context.getDBManager().execPrepareQuery(sql,new Object[]{beginTime,endTime,ownerId,warehouseCenterId,storeroomId,materialId});
				}
			}
			else
			{
				if(locationId.compareTo(new Long(0)) == 0)
				{
					if(materialId.compareTo(new Long(0)) == 0)
					{
						sql += " and Q.StoreroomId=? and Q.StoreareaId=?";
						dtResult = context.getDBManager().execPrepareQuery(sql,new Object[]{beginTime,endTime,ownerId,warehouseCenterId,storeroomId,storeareaId});					
					}
					else{
						sql += " and Q.StoreroomId=? and Q.StoreareaId=? and Q.MaterialId=?";
						dtResult = context.getDBManager().execPrepareQuery(sql,new Object[]{beginTime,endTime,ownerId,warehouseCenterId,storeroomId,storeareaId,materialId});
					}
				}
				else
				{
					if(materialId.compareTo(new Long(0)) == 0)
					{
						sql += " and Q.StoreroomId=? and Q.StoreareaId=? and Q.LocationId=?";
						dtResult = context.getDBManager().execPrepareQuery(sql,new Object[]{beginTime,endTime,ownerId,warehouseCenterId,storeroomId,storeareaId,locationId});
					}
					else
					{
						sql += " and Q.StoreroomId=? and Q.StoreareaId=? and Q.LocationId=? and Q.MaterialId=?";
						// Deepest case: storeroom, store area, location and material are all
						// non-zero, so eight values are bound.
						dtResult = context.getDBManager().execPrepareQuery(sql,new Object[]{beginTime,endTime,ownerId,warehouseCenterId,storeroomId,storeareaId,locationId,materialId});
					}
				}
			}
		}		
		// Every branch assigns dtResult, so the return value is whatever the one executed query
		// produced.
		return dtResult;
	}

}
